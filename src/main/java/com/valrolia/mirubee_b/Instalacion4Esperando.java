/*
 * Shows a waiting screen whose text cycles through zero to three trailing dots every 200 ms while
 * it is visible. onResume starts the tPuntos timer and onPause cancels it; both timer callbacks
 * check IsVisible. SaveFeed reacts in onPostExecute to the error flags by showing a dialog or
 * setting iSecondsControl. UpdateData asks DataController for the real-time data of channel 1 and,
 * if bReciboDatos is true, stops the timers and moves to item 141.
 */
package com.valrolia.mirubee_b;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.controller.DataController;
import com.valrolia.mirubee.MainFragment;
import com.valrolia.mirubee.MirubeeApplication;
import com.valrolia.mirubee.R;
import com.valrolia.model.LastMeasure;

import java.util.Timer;
import java.util.TimerTask;

public class Instalacion4Esperando extends MainFragment {
	private int iSecondsControl;
	/**
	 * Number of dots appended on the next tick; it runs 0, 1, 2, 3 and then wraps to 0.
	 */
	private int iPuntos;
	private Timer tPuntos;
	private Timer tControl;
	private TextView txtEsperandoSeñal;
	private boolean IsVisible = false;
	private SaveFeed sf;
	private boolean savingfeed;
	private boolean isFeedSanved = false;
	private boolean showError = false;
	private boolean showErrorDissmissed = false;
	private boolean isError409 = false;
	
	// Factory method to create a new instance of this fragment
	public static Instalacion4Esperando newInstance(int position) {
		Instalacion4Esperando fragment = new Instalacion4Esperando();
		Bundle args = new Bundle();
		args.putInt("posicion_fragmento", position);
		fragment.setArguments(args);
	return fragment;	
	}
	
	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
	
	// The tracker event is sent every time the view is built, not once per visit.
	MirubeeApplication application = (MirubeeApplication) getActivity().getApplication();
	application.sendTracker("Esperando respuesta servidor");
	
		
	View viewFragmento  = mInflater.inflate(R.layout.fragment_instalacion4_esperando, container, false);
	txtEsperandoSeñal= (TextView) viewFragmento.findViewById(R.id.txtEsperandoSeñal);
		
	return viewFragmento;
	}
	
	
	@Override
	public void onResume() {
		super.onResume();
		IsVisible = true;
		
		// A new Timer is made on each resume, because a cancelled java.util.Timer cannot take new
		// tasks.
		tPuntos = new Timer();
		iPuntos = 0;
		// Delay 0 and period 200 ms, so the text runs "", ".", "..", "..." and one full cycle
		// takes 800 ms.
		tPuntos.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (IsVisible) {
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            // Checked again on the UI thread, because onPause can run between the
                            // timer tick and this runnable.
                            if (IsVisible) {
	                        	String sTexto = Instalacion4Esperando.this.getResources().getString(R.string.esperando_señal);
	
	                        	// With iPuntos at 2, two dots are appended before the counter
	                        	// moves on to 3.
	                        	for (int i=0; i< iPuntos; i++){
	                        		sTexto += ".";
	                        	}
	                            txtEsperandoSeñal.setText(sTexto);
	                            
	                            iPuntos ++;
	                            if (iPuntos>=4) {
	                            	iPuntos = 0;
								}
                            }
                        }
                    });
                }
            }
        }, 0, 200);
		
	}
	
	
	@Override
	public void onPause() {
		IsVisible = false;
		
		
		// onResume always runs before onPause, so tPuntos has been created by now.
		tPuntos.cancel();
		// tControl is never started, so it may still be null
		if (tControl != null) {
			tControl.cancel();
		}
          
		super.onPause();
	}
	
	private class SaveFeed extends AsyncTask<Void, Integer, Void> {
		String messageError = "";
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
	
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			savingfeed = false;

			// The dialog needs showError, a non-empty messageError and no 409. It stops the dot
			// animation, and pressing OK sets showErrorDissmissed.
			if (showError && !messageError.equals("") && !isError409) {
				tPuntos.cancel();
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    public void run() {
                    	new AlertDialog.Builder(getActivity())
						.setTitle(getResources().getString(R.string.aviso))
						.setMessage(messageError)
						.setCancelable(false)
						.setPositiveButton(android.R.string.ok,
								new DialogInterface.OnClickListener() {
									public void onClick(DialogInterface dialog, int which) {
										showErrorDissmissed = true;
									}
								}).setIcon(android.R.drawable.ic_dialog_alert)
								.show();
                    }
                });
            } else if (showError && isError409) {
            	iSecondsControl = 99999;
			}
		}
		
		@Override
		protected Void doInBackground(Void... params) {
	   	    return null;
		}
	}
	
	private class UpdateData extends AsyncTask<Void, Integer, Void> {
		boolean bReciboDatos = false;
		
		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}
		
		@Override
		protected Void doInBackground(Void... params) {
			// Only channel 1 is requested. The measure is read only when responseOK is true, so a
			// failed response leaves nothing to cast.
			ResponseServices response = DataController.getRealTimeForChannel(1);
			if (response.responseOK()){
				LastMeasure lastMeasure = (LastMeasure) response.getObjectResponse();
			}


		    return null;
		}
				
		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
			
			// When true, both timers are cancelled before moving to item 141.
			if (bReciboDatos) {
				tPuntos.cancel();
                tControl.cancel();				

 	               mListener.onNavigationDrawerItemSelected(141,true);//pantalla enviar datos										
				
			}
			
		}

	}
}
