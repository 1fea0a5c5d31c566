/*
 * Lists the Wi-Fi networks a device reports, lets the user pick one and, if it is secured, type
 * its password, then sends that network to the device and moves on. Each onResume starts a
 * BacGetWifiList task that fetches the list off the UI thread and fills the ListView in
 * onPostExecute. Both steps check IsVisible, so nothing runs against the screen after onPause.
 * Tapping an open network triggers Next directly; tapping a secured one swaps the list for the
 * password frame, and Next appears once the password is non-empty. Next runs setWifiConfiguration
 * on a worker thread, and the one ProgressDialog in loading is shared by every path.
 */
package com.valrolia.mirubee_b;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.valrolia.ServicesTools.WifiConfigurationUtilities;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.CustomListAdapter_Wifi;
import com.valrolia.mirubee.MainFragment;
import com.valrolia.mirubee.R;
import com.valrolia.model.WifiInformation;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;

public class Instalacion3bConectado extends MainFragment {

	private Button btn_Siguiente;
	private Button btn_Atras;
	private TextView txtInfo;
	private Button refresListButton;
	/**
	 * True from onResume until onPause; the list task reads it both before fetching and before
	 * touching any view.
	 */
	private boolean IsVisible = false;
	ListView lista_wifis;
	/**
	 * Null until a list item is tapped. Both ways of reaching Next (typing a password or tapping
	 * an open network) come after a tap, so setWifiConfiguration can read it.
	 */
	WifiInformation wifiSelected;
	private FrameLayout wifiCredentials;
	private EditText password;
	/**
	 * Written by the background fetch and read by onPostExecute to build the adapter.
	 */
	ArrayList<WifiInformation> arListWifiInformation;
	/**
	 * One dialog shared by the list fetch, the device reset and the save; each user creates it
	 * only if it is still null.
	 */
	ProgressDialog loading;
	// Factory method to create a new instance of this fragment
	public static Instalacion3bConectado newInstance(int position) {
		Instalacion3bConectado fragment = new Instalacion3bConectado();
		Bundle args = new Bundle();
		args.putInt("posicion_fragmento", position);
		fragment.setArguments(args);
	return fragment;	
	}
	
	@Override
	public View onCreateView(LayoutInflater mInflater, ViewGroup container, Bundle savedInstanceState) {
		
	View viewFragmento  = mInflater.inflate(R.layout.fragment_instalacion3b_conectado, container, false);
	final Activity act = getActivity();
	
	btn_Siguiente= (Button) viewFragmento.findViewById(R.id.button_siguiente);
	btn_Atras= (Button) viewFragmento.findViewById(R.id.button_atras);
	
	// Custom font for api 21 and 22
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
		Typeface font = Typeface. createFromAsset( getActivity().getAssets(), "Eurosti.TTF" );
		btn_Siguiente.setTypeface(font);
		btn_Atras.setTypeface(font);
	}
		
	// Hidden at first; the password watcher shows it, or an open-network tap invokes it without
	// showing it.
	btn_Siguiente.setVisibility(View.GONE);
	btn_Siguiente.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// Saving waits on the device, so it runs on its own thread. On success the
				// listener moves to item 14; on failure a warning dialog is shown on the UI
				// thread.
				new Thread(new Runnable() {
					@Override
					public void run() {
						try {
							boolean bOK=setWifiConfiguration();

							
							if (bOK) {
								mListener.onNavigationDrawerItemSelected(14, true);
							}else {
								// Dialogs must be created on the UI thread
								act.runOnUiThread(new Runnable() {
									@Override
									public void run() {
										new AlertDialog.Builder(act)
										.setTitle(Instalacion3bConectado.this.getResources().getString(R.string.aviso))
										.setMessage(Instalacion3bConectado.this.getResources().getString(R.string.instalacionErrorDispositivo))
										.setCancelable(false)
										.setPositiveButton(android.R.string.ok,
										new DialogInterface.OnClickListener() {
											public void onClick(DialogInterface dialog, int which) {
												
											}
										})
										.setIcon(android.R.drawable.ic_dialog_alert)
										.show();
									}
								});
							}		
																	
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				}).start();


						
			}
	    });//SIGUIENTE
	
	btn_Atras.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
			}
	    });//ATRAS
	
	
	lista_wifis=(ListView) viewFragmento.findViewById(R.id.lista_wifi);
	
	lista_wifis.setOnItemClickListener(new AdapterView.OnItemClickListener() {

		@Override
		public void onItemClick(AdapterView<?> parent, View view, int position,
				long id) {
			wifiSelected=(WifiInformation) parent.getItemAtPosition(position);

			// Security types "none" and "0" count as open and need no password; any other value
			// asks for one.
			if (!wifiSelected.getSecurityType().equals("none") && !wifiSelected.getSecurityType().equals("0")) {
				lista_wifis.setVisibility(View.INVISIBLE);
				refresListButton.setVisibility(View.INVISIBLE); 
				wifiCredentials.setVisibility(View.VISIBLE);
				txtInfo.setText(R.string.introduce_password);					
			}else {
				// Next saves the configuration, which waits on the device, off the UI thread.
				btn_Siguiente.callOnClick();
			}
			
		}
	});	
	
	
	
	
	
	
	
	// Looked up after the click listener is set but before any tap can happen, so the listener
	// always sees it assigned.
	wifiCredentials= (FrameLayout) viewFragmento.findViewById(R.id.wifiCredentials);
	wifiCredentials.setVisibility(View.GONE);
	
	// Cleared each time the view is built, so a network picked in an earlier view is not reused.
	wifiSelected=null;
	
	password=(EditText) viewFragmento.findViewById(R.id.txtPassword);
	password.addTextChangedListener(new TextWatcher() {
		
		
		@Override
		public void onTextChanged(CharSequence s, int start, int before,
				int count) {
		}
		
		@Override
		public void beforeTextChanged(CharSequence s, int start, int count,
				int after) {
			
		}
		
		@Override
		public void afterTextChanged(Editable s) {
			// Any non-empty text, even one character, shows Next; erasing it all hides Next again.
			String sPassword = password.getText().toString();
			if (!sPassword.equals("")){
				btn_Siguiente.setVisibility(View.VISIBLE);
			}else {
				btn_Siguiente.setVisibility(View.GONE);
			}
		}
	});
	

	// Assigned after the item listener that uses it; taps can only come once the view is returned,
	// so it is set by then.
	txtInfo= (TextView) viewFragmento.findViewById(R.id.txtInfo);
	txtInfo.setText(R.string.selecciona_red_wifi_casa);
	
	refresListButton= (Button) viewFragmento.findViewById(R.id.refresListButton);
			
		

	
	// Custom font for api 21 and 22
	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
			Typeface font = Typeface. createFromAsset( getActivity().getAssets(), "Eurosti.TTF" );
			refresListButton.setTypeface(font);
	}	
			
	refresListButton.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The old list is removed first, so stale networks are not left showing during the
				// refresh.
				lista_wifis.setAdapter(null);
				// For a WiBeee device, refreshing means resetting the device after the user reads
				// the instructions; any other device simply fetches the list again.
				if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()) {
					new AlertDialog.Builder(act)
					.setTitle("")
					.setMessage(Instalacion3bConectado.this.getResources().getString(R.string.refresh_list_wifiInstructions))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							WifiConfigurationUtilities.setResetDevice();
							
							if (loading == null) {
								loading = new ProgressDialog(getActivity());
								loading.setCancelable(false);
								loading.setIndeterminate(true);
								loading.setMessage(Instalacion3bConectado.this.getResources().getString(R.string.instalacionConectandoDispositivo));
							}
							

							loading.show();
								
							// The delay is 10 * 1000 = 10,000 ms. The timer thread then dismisses
							// the spinner and posts goTopreviousScreen to the UI thread.
							new Timer().schedule(new TimerTask(){ 
								@Override 
								public void run() {
									if(loading != null){
										loading.dismiss();
									}
									
									act.runOnUiThread(new Runnable() {
										
										@Override
										public void run() {
											goTopreviousScreen();										
										}
									}); 
								}
							}, 10 * 1000);	
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();
				}else {
					// The two empty strings are ignored, because doInBackground does not read its
					// parameters.
					new BacGetWifiList().execute("","");
				}
			}
	    });
		
		
		
		
		
	
	return viewFragmento;
	}
	

	/**
	 * Fetches the device's networks off the UI thread; loading is shown in onPreExecute and
	 * dismissed in onPostExecute.
	 */
	private class BacGetWifiList extends AsyncTask<String, Integer, Void> {
		/**
		 * True only when the fetched list is non-null and has at least one entry; it stays false
		 * if the fetch is skipped.
		 */
		boolean bOk;
		
	    @Override
	    protected void onPreExecute(){
	        super.onPreExecute();

	        if (loading == null) {
	            loading = new ProgressDialog(getActivity());
	            loading.setCancelable(false);
	            loading.setIndeterminate(true);
	            loading.setMessage(Instalacion3bConectado.this.getResources().getString(R.string.instalacionConectandoDispositivo));
	        }

	        loading.show();
	    }

	    /**
	     * Obtenemos la lista de redes wifi que ve el dispositivo
	     */
	    @Override
	    protected Void doInBackground(String... params) {
	        // If the fragment was paused before the task ran, the fetch is skipped and bOk keeps
	        // its default of false.
	        if(IsVisible){
	        	
				arListWifiInformation=new ArrayList<WifiInformation>();
				WifiConfigurationUtilities wifiConfigurationUtils=new WifiConfigurationUtilities();
				// This replaces the empty list created just above, and the result may be null.
				arListWifiInformation= wifiConfigurationUtils.getWifisConfigurationInformation();
												
				bOk=false;
				if (arListWifiInformation!=null) {
					if (arListWifiInformation.size()>0){
						//Hemos recibido datos
						bOk=true;
					}					
				}

	        }
	        return null;
	    }

	    /**
	     * Mostramos la lista de redes wifi o un aviso de error
	     */
		@Override
		protected void onPostExecute(Void result) {
	        super.onPostExecute(result);
	        // When paused, the views and the dialog are left as they are.
	        if(IsVisible){
	        	if(loading != null && loading.isShowing()){
		        	loading.dismiss();
	        	}
	        	// A null or empty result shows the device error warning, and the list stays empty.
	        	if (bOk) {
		    		CustomListAdapter_Wifi adapter = new CustomListAdapter_Wifi(getActivity(), getResources(), arListWifiInformation);
		    		lista_wifis.setAdapter(adapter);	        		
	        	}else {
	        		new AlertDialog.Builder(getActivity())
					.setTitle(Instalacion3bConectado.this.getResources().getString(R.string.aviso))
					.setMessage(Instalacion3bConectado.this.getResources().getString(R.string.instalacionErrorDispositivo))
					.setCancelable(false)
					.setPositiveButton(android.R.string.ok,
					new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog, int which) {
							
						}
					})
					.setIcon(android.R.drawable.ic_dialog_alert)
					.show();	        		
	        	}

	        }
		}


	}

	
	@Override 
	public void onResume(){
		super.onResume();
		IsVisible=true;;
		// Every resume starts a fresh fetch, so coming back to this screen reloads the list.
		new BacGetWifiList().execute("","");
	}
	@Override 
	public void onPause(){
		// Cleared before super.onPause, so a running task sees the screen as gone.
		IsVisible=false;
		super.onPause();
	}
	
	
	
	/**
	 * Runs on the Next worker thread and blocks until WifiConfigurationUtilities answers; its
	 * result decides whether the caller navigates on or shows a warning. Only WiBeee devices get
	 * the spinner, shown before the call and dismissed after it, each through runOnUiThread.
	 */
	private boolean setWifiConfiguration() {
		
		if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()) {
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if (loading == null) {
						loading = new ProgressDialog(getActivity());
						loading.setCancelable(false);
						loading.setIndeterminate(true);
						loading.setMessage(Instalacion3bConectado.this.getResources().getString(R.string.instalacionConectandoDispositivo));
						
					}
					loading.show();
				}
			});
			
		}					
		
		String sPassword="";
		// With no text typed, as when an open network is tapped, an empty password is sent.
		if (password.getText().toString() != null && !password.getText().toString().equals("")) {
			sPassword = password.getText().toString();
		}
		// Sends the SSID, channel and security type of the tapped network, the password and a true
		// flag.
		boolean bOk= WifiConfigurationUtilities.setWifiConfiguration(wifiSelected.getSSID(), sPassword, wifiSelected.getChannel(), wifiSelected.getSecurityType(),true);
		
		if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()) {
			
			getActivity().runOnUiThread(new Runnable() {
				
				@Override
				public void run() {
					if(loading != null && loading.isShowing()){
						loading.dismiss();
					}					
				}
			});
			
		}		
		
		return bOk;
	}
	
	private void goTopreviousScreen(){
		
	}
}
