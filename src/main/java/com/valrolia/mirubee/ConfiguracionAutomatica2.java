/*
 * Checks and sets the order of the three current clamps by measuring them. After a tap, it writes
 * the 1-2-3 phase sequence to the device, takes one discarded reading and then three summed power
 * readings. It then writes the 1-3-2 sequence, repeats the same readings, and keeps whichever
 * sequence gave the higher total. The readings run as a chain of AsyncTask steps, each one started
 * from the previous step's onPostExecute, and the counter numIntent picks what each step does.
 * Results are shown through dialogs posted to the main thread, and a confirmed success notifies
 * the listener set by the opener.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.valrolia.ServicesTools.WifiConfigurationUtilities;

//to check if the pinzas are correctly installed, we compare three vars, before and after change the order.
public class ConfiguracionAutomatica2 extends NewMainFragment{

	private RelativeLayout btn_Siguiente, btn_Atras;

	/**
	 * Set in validarPinzas before the first step runs and reused by every later step, so they must
	 * be filled before requestPinzasTriInformation is first called.
	 */
	private String ipDevice;
	private String idDevice;
	private int numAverageIntent;

	/**
	 * Running sums of the readings taken under each sequence, reset to zero at the start of every
	 * validation.
	 */
	private float power123 = 0;
	private float power132 = 0;
	/**
	 * Current step of the reading chain, starting at 1; being static, it is one value for the
	 * whole class rather than one per fragment.
	 */
	private static int numIntent;

	private String ip;

	/**
	 * Tells the opener that the user acknowledged a successful validation; ConfiguracionAutomatica
	 * responds by closing its own screen.
	 */
	interface ConfiguracionAutomatica2_CustomEvent {

		void Configuration_Done();

	}

	private ConfiguracionAutomatica2_CustomEvent mConf_Listener;
	public void setConfiguracionAutomatica2_CustomEvent(ConfiguracionAutomatica2_CustomEvent listener){
		mConf_Listener = listener;
	}


	/**
	 * With 3 readings per sequence the chain has 8 steps, numIntent 1 to 8, and every step bound
	 * below is derived from this count.
	 */
	public ConfiguracionAutomatica2(){
		numAverageIntent = 3;
	}

    public static ConfiguracionAutomatica2 newInstance(String ip){

		ConfiguracionAutomatica2 fragment = new ConfiguracionAutomatica2();
		Bundle args = new Bundle();
		args.putString("ip", ip);
		fragment.setArguments(args);
		return fragment;
	}


	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        if(getArguments() != null){
            ip = getArguments().getString("ip");
        }
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MirubeeApplication)getActivity().getApplication()).sendTracker("Configuracion Automatica 2");
		View rootView = inflater.inflate(R.layout.fragment_configuracion_trifasica_2, container, false);
        RelativeLayout vista   = (RelativeLayout) rootView.findViewById(R.id.container_principal);
        iContainerPrincipalID  = Utils.getNextIdVista();
        vista.setId(iContainerPrincipalID);

		btn_Siguiente = (RelativeLayout) rootView.findViewById(R.id.button_siguiente);
		btn_Atras  = (RelativeLayout) rootView.findViewById(R.id.button_atras);

		btn_Siguiente.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				validarPinzas();
			}
		});

		btn_Atras.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
                MyDissmis();
			}
		});
		return rootView;
	}

	private void validarPinzas() {
		openLoading();
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					//Obtenir IP del device.
					if(ip != null && !ip.equalsIgnoreCase(""))
					ipDevice = ip;
					else //Hard code valor per defecte.
					ipDevice = Constants.ipDevice;
					// Resetting the counter and both sums here makes a second tap restart the
					// whole measurement instead of continuing an old one.
					numIntent = 1;
					power123 = 0;
					power132 = 0;
					idDevice = WifiConfigurationUtilities.getMiruboxTriIdDevice(ipDevice);
						if (idDevice != null && !idDevice.equalsIgnoreCase("")) {
							// The sequence is forced to 1-2-3 first, so the first group of
							// readings is known to be taken under it.
							if (WifiConfigurationUtilities.setMiruboxTriPhaseSequence(ipDevice, true, idDevice)) {
								requestPinzasTriInformation();
							} else {
								showErrorComprobandoFase();
							}
						} else
							showErrorComprobandoFase();
				} catch (Exception e1) {
					e1.printStackTrace();
				}
			}
		}).start();
	}

	public void showErrorComprobandoFase() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
                closeLoading();
				new AlertDialog.Builder(getActivity())
				        .setTitle(getResources().getString(R.string.aviso))
				           .setMessage(getResources().getString(R.string.vuelvo_a_intentar))
				           .setCancelable(false)
				           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						           public void onClick(DialogInterface dialog, int id) {
						           }
						       })
				           .show();
			}
		});
	}
	public void showConfiguracionOK() {
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
                closeLoading();
				new AlertDialog.Builder(getActivity())
				           .setMessage(getResources().getString(R.string.alert_configuracion_ok))
				           .setCancelable(false)
				           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
						           // Closes this screen first and then notifies the opener, which
						           // closes its screen too.
						           public void onClick(DialogInterface dialog, int id) {
                                       MyDissmis();
                                       if(mConf_Listener != null)
									   mConf_Listener.Configuration_Done();
								   }
                           }).show();
			}
		});
	}

	private void requestPinzasTriInformation() {
		ConfigurarPinzas configuraPinza = new ConfigurarPinzas();
		// A new task is created for each step because an AsyncTask instance can be executed only
		// once.
		configuraPinza.execute("", "");
	}

	private class ConfigurarPinzas extends AsyncTask<String, Integer, Void> {

		boolean bOk;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
		}

		@Override
		protected Void doInBackground(String... params) {
            // When IsVisible is false no step runs and onPostExecute does nothing either, so the
            // chain stops without showing any dialog.
            if(IsVisible) {
				// Step 1 is a reading taken right after switching to 1-2-3 and thrown away; only
				// the call matters, not its value.
				if (numIntent == 1) {
						WifiConfigurationUtilities.getMiruboxTriRealTime(ipDevice, idDevice);
						bOk = true;
				} else if (numIntent > 1 && numIntent <= (numAverageIntent + 1)) {
					// Steps 2 to 4: each reply must be non-empty, is parsed as a float and is
					// added to power123; a null or empty reply fails the step.
					String rt = WifiConfigurationUtilities.getMiruboxTriRealTime(ipDevice, idDevice);
					if (rt != null && rt.length() > 0) {
						power123 += Float.parseFloat(rt);

						bOk = true;
					} else
						bOk = false;
				} else if (numIntent == (numAverageIntent + 2)) {
						// Step 5 switches to 1-3-2; if the device refuses, the step fails,
						// otherwise one reading is thrown away as in step 1.
						boolean bWatius132Tri = WifiConfigurationUtilities.setMiruboxTriPhaseSequence(ipDevice, false, idDevice);
						if (bWatius132Tri) {
						WifiConfigurationUtilities.getMiruboxTriRealTime(ipDevice, idDevice);
						bOk = true;
					} else {
						bOk = false;
					}
				} else if (numIntent > (numAverageIntent + 2) && numIntent <= (2 * numAverageIntent + 2)) {
					String rt;
						rt = WifiConfigurationUtilities.getMiruboxTriRealTime(ipDevice, idDevice);
					if (rt != null && rt.length() > 0) {
						power132 += Float.parseFloat(rt);
						bOk = true;
					} else
						bOk = false;
				}
			}
			return null;
		}

		@Override
		protected void onPostExecute(Void result) {
			super.onPostExecute(result);
            if(IsVisible){
				if (bOk) {
					// The counter advances only on success, so a failed step is not retried: the
					// error dialog is shown and the chain ends there.
					numIntent++;
					// After step 8 the counter becomes 9 (2*3+3), the point at which both sums are
					// complete.
					if (numIntent == (2 * numAverageIntent + 3)) {
						validatePower();
					} else if (numIntent < (2 * numAverageIntent + 3)) {
						requestPinzasTriInformation();
					}
				} else {
					showErrorComprobandoFase();
				}
			}
		}
	}

	private void validatePower(){
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					// Both averages divide by the same count, so this compares the sums. For
					// example, 300 against 240 keeps 1-2-3 and writes it back, while a tie or a
					// lower 1-2-3 total leaves in place the 1-3-2 sequence written in step 5.
					if ((power123 / numAverageIntent)  > (power132 / numAverageIntent)) {
						boolean bWatius123tri = WifiConfigurationUtilities.setMiruboxTriPhaseSequence(ipDevice, true, idDevice);
						if (bWatius123tri) {
							showConfiguracionOK();
						} else {
							showErrorComprobandoFase();
						}
					} else {
						showConfiguracionOK();
					}
				} catch (Exception e1) {
					e1.printStackTrace();
				}

			}
		}
		).start();
	}
}
