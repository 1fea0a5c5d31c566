package com.valrolia.mirubee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.RelativeLayout;
import android.widget.Spinner;

import com.valrolia.ServicesTools.WifiConfigurationUtilities;
import com.valrolia.Singleton.SingletonMirubee;

/**
 * Fragmento utilizado para mostrar la Configuracion Automatica de la MiruBox trifasica.
 * Consta de lits siguientes apartados:
 *    1- Estado inicial de las pinzas
 *    2- Validar Pinzas
 */
public class ConfiguracionAutomatica extends NewMainFragment implements ConfiguracionAutomatica2.ConfiguracionAutomatica2_CustomEvent{

    private Button btn_conf_automatica;

    private Spinner spnConfiguracion;

    /**
     * Null or empty falls back to a fixed default address in both worker threads of this class.
     */
    private String ip; //direccion ip del router interno del dalvik que nos da la MiruBox cuando se conecta.

    /**
     * True from view creation until the first sequence read finishes, finds no id or throws.
     * While true, spinner selections never write to the device.
     */
    private boolean loadingScreen = false; //utilizado cuando se esta cargando el screen

    /**
     * Metodo constructor de nuestro Fragment. Recibe un parametro con la direccion IP.
     * @param ip direccion IP del router interno del dalvik que nos da la MiruBox cuando se conecta.
     * @return El fragment creado.
     */
    public static ConfiguracionAutomatica newInstance(String ip){
        // The IP travels in the arguments Bundle, which the framework restores when it re-creates
        // the fragment. The field itself is not restored.
        ConfiguracionAutomatica fragment =new ConfiguracionAutomatica();
        Bundle args = new Bundle();
        args.putString("ip", ip);
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Metodo principal donde obtenemos el parametro con la IP antes creado.
     * @param savedInstanceState
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments ip stays null, and the default address is used.
        if(getArguments() != null){
            ip = getArguments().getString("ip");
        }
    }

    /**
     * Creacion del View donde realizamos todo lo relacionado con la parte gruafica.
     * @param inflater El inflador de Android.
     * @param container El principal contenedor para el fragmento.
     * @param savedInstanceState
     * @return El fragment creado.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        loadingScreen = true;
        ((MirubeeApplication)getActivity().getApplication()).sendTracker("Configuracion Automatica");
        View rootView = inflater.inflate(R.layout.fragment_configuracion_trifasica, container, false);
        RelativeLayout vista   = (RelativeLayout) rootView.findViewById(R.id.container_principal);
        iContainerPrincipalID  = Utils.getNextIdVista();
        vista.setId(iContainerPrincipalID);
        spnConfiguracion = (Spinner) rootView.findViewById(R.id.spinner_configuración_trifasica);
        //Al seleccionar una opcion de estado de los sensores de las pinzas puede realizar dos acciones:
        spnConfiguracion.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
                Utils.Escriure("VALIDAR PINSA__ onItemSelected");
                // Choosing the entry that does not match the stored sequence flips it. Position 0
                // pairs with 1-2-3 and position 1 with the other order, as
                // loadCurrentConfgiguration sets them. Choosing the entry that already matches
                // does nothing.
                if (position == 0  && SingletonMirubee.getInstance().is123Configuration == false && !loadingScreen) {// CONFIGURACION INCORRECTA, La configuracion incial del sistema no tiene la secuencia 1-2-3, validar pinzas.
                    validarPinzas();
                } else if(position == 1 && SingletonMirubee.getInstance().is123Configuration == true && !loadingScreen){ // CONFIGURACION CORRECTA, volvemos a validar la secuencia.
                    validarPinzas();
                }

            }

            @Override
            public void onNothingSelected(AdapterView<?> parent) {
            }

        });

        btn_conf_automatica   = (Button) rootView.findViewById(R.id.button_configuracion_automatica);
        btn_conf_automatica.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                openConfiguracio2();
            }
        });
        // Obtenemos el estado de las pinzas
        loadCurrentConfgiguration();
        return rootView;
    }


    /**
     * Llamada que abre la segunda pantalla para la configuracion del sistema, en este punto las pinzas estan correctamente orientadas en el sistema y podremos validar que estan bien colocadas.
     */
    private void openConfiguracio2(){
        ConfiguracionAutomatica2 fragment = ConfiguracionAutomatica2.newInstance(ip);
        // Registering this screen as the listener lets Configuration_Done close it once the second
        // screen succeeds.
        fragment.setConfiguracionAutomatica2_CustomEvent(this);
        // With no host listener, the second screen is built but never shown.
        if (mListener != null)
            mListener.afegirFragment(fragment);
    }

    /**
     * Metodo que llama a un Thread para validar el estado de las pinzas. Cuando validamos nuestro objetivo es obtener el valor de cada una de las fases que parametrizamos.
     */
    private void loadCurrentConfgiguration(){
        // Captured on the UI thread because the worker thread must post the spinner update back
        // through it.
        final Activity act = getActivity();
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
					String ipDevice     = "";
					if (ip != null && !ip.equalsIgnoreCase(""))
						 ipDevice = ip;
					else //Valor por defecto
						 ipDevice = Constants.ipDevice;
					String idDevice = WifiConfigurationUtilities.getMiruboxTriIdDevice(ipDevice);
					if (idDevice != null && !idDevice.equalsIgnoreCase("")) {
						// The result goes into the singleton before the spinner moves, so the
						// selection listener compares against the fresh value.
						boolean is123Configuration = WifiConfigurationUtilities.validateMiruboxTriPhaseSequence(ipDevice, true, idDevice);
						SingletonMirubee.getInstance().is123Configuration = is123Configuration;
                        if (is123Configuration) {
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									// Position 0 stands for the 1-2-3 sequence.
									spnConfiguracion.setSelection(0);
                                    loadingScreen = false;
								}
							});
						} else {
							act.runOnUiThread(new Runnable() {
								@Override
								public void run() {
									spnConfiguracion.setSelection(1);
                                    loadingScreen = false;
								}
							});
						}
					} else
						// No id: nothing was read, and later user selections still reach validarPinzas.
						loadingScreen = false;
				} catch (Exception e) {
                    // Any failure clears the flag, so later user selections still reach
                    // validarPinzas.
                    loadingScreen = false;
					e.printStackTrace();
				}
			}
		}).start();
	}

	/**
	 * Validamos el estado de las pinzas, si las pinzas estan correctamente invertidas o no.
	 */
	private void validarPinzas() {
        Utils.Escriure("VALIDAR PINSA__");
		// In this class the loading view is closed by showConfiguracionOK or
		// showErrorComprobandoFase.
		openLoading();
		// The opposite of the stored sequence, taken when the user chooses: the spinner reports a
		// choice twice, and both reports must write the same sequence.
		final boolean forward = !SingletonMirubee.getInstance().is123Configuration;
		new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    String ipDevice = "";
                    if (ip != null && !ip.equalsIgnoreCase(""))
                        ipDevice = ip;
                    else
                        //Valor por defecto
                        ipDevice = Constants.ipDevice;
                    String idDevice = WifiConfigurationUtilities.getMiruboxTriIdDevice(ipDevice);
                    if (idDevice != null && !idDevice.equalsIgnoreCase("")) {
                        // The stored flag changes only after the device confirms the write, so a
                        // failed write leaves it unchanged.
                        if (WifiConfigurationUtilities.setMiruboxTriPhaseSequence(ipDevice, forward, idDevice)) {
                            SingletonMirubee.getInstance().is123Configuration = forward;
                            showConfiguracionOK();
                        } else {
                            showErrorComprobandoFase();
                        }
                    } else
                        showErrorComprobandoFase();
                } catch (Exception e1) {
                    e1.printStackTrace();
                    showErrorComprobandoFase();
                }
            }
        }).start();
	}

	/**
	 * Si nos llega un error, se lo comunicamos al usuario.
	 */
	public void showErrorComprobandoFase() {
		// Called from worker threads, so the dialog is built on the main looper. OK only closes
		// the dialog and leaves this screen open for another try.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
                if (!isAdded()) return; // the screen was left before the answer came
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
	/**
	 * En el caso en que no haya error retornamos un mensaje de satisfaccion para el usuario.
	 */
	public void showConfiguracionOK() {
		// Also posted to the main looper. OK closes this screen.
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			public void run() {
                if (!isAdded()) return; // the screen was left before the answer came
                closeLoading();
				new AlertDialog.Builder(getActivity())
				           .setMessage(getResources().getString(R.string.alert_configuracion_manual_ok))
				           .setCancelable(false)
                           .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        	   public void onClick(DialogInterface dialog, int id) {
                                   MyDissmis();
                        	   }
                           }).show();
               }
           });
	}

	@Override
	public void Configuration_Done() {
        // Called by the second screen after its success dialog, so both screens close together.
        MyDissmis();
	}

}
