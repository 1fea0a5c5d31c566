/*
 * Fragment for one step of device setup that checks the phone's Wi-Fi and runs a phase-order check
 * on a three-phase device. The phase check is a chain of ConfigurarPinzas tasks, each doing one
 * network step chosen by numIntent, then starting the next task from onPostExecute. The first pass
 * sums numAverageIntent readings into power123. The sequence is then switched to false and more
 * readings are summed into power132, after which validatePower keeps whichever order gave more
 * power. The counters, sums, progress dialog and IsVisible flag are shared between the tasks, the
 * worker thread and the main thread, and onPause stops the chain by clearing IsVisible.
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
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valrolia.ServicesTools.WifiConfigurationUtilities;
import com.valrolia.mirubee.Connectivity;
import com.valrolia.mirubee.MainFragment;
import com.valrolia.mirubee.MirubeeApplication;
import com.valrolia.mirubee.R;

public class Instalacion1b extends MainFragment {

    /**
     * Step of the phase check; each instance starts at step 1, like the sums below start at 0.
     * ConfigurarPinzas reads it to pick the current step.
     */
    private int numIntent = 1;
    /**
     * Closed and set to null by validatePower or showErrorComprobandoFase; both check for null and
     * isShowing first, so a dialog that is absent or already closed is skipped.
     */
    ProgressDialog loading;
    /**
     * Sum of the readings taken with the initial phase sequence, filled by steps 2 to
     * numAverageIntent + 1.
     */
    private float power123 = 0;
    /**
     * Sum of the readings taken after the sequence is set to false, filled by steps
     * numAverageIntent + 3 to numAverageIntent * 2 + 2.
     */
    private float power132 = 0;
    /**
     * Readings per sequence: with 3, steps 2-4 fill power123, step 5 switches the sequence, steps
     * 6-8 fill power132, and numIntent 9 triggers validatePower.
     */
    private int numAverageIntent = 3;
    /**
     * Set in onResume and cleared in onPause; while false, ConfigurarPinzas neither talks to the
     * device nor moves to the next step, so pausing ends the chain.
     */
    private boolean IsVisible = false;

    private String ipDevice;
    private String idDevice;

    private Button btn_Siguiente;
    private Button btn_Atras;

    /**
     * Returns a new instance of the fragment.
     */
    public static Instalacion1b newInstance(int sectionNumber) {
        // The section number is stored in the arguments bundle, which the framework keeps when it
        // recreates the fragment.
        Instalacion1b fragment = new Instalacion1b();
        Bundle args = new Bundle();
        args.putInt("posicion_fragmento", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        MirubeeApplication Appdelegate = (MirubeeApplication) getActivity().getApplication();
        Appdelegate.sendTracker("Configuración Mirubox V2");

        View rootView = inflater.inflate(R.layout.fragment_instalacion1b, container, false);

        btn_Siguiente = (Button) rootView.findViewById(R.id.button_siguiente);
        btn_Atras = (Button) rootView.findViewById(R.id.button_atras);

        // The bundled font is applied only on API 21 and 22; other versions keep the default
        // button typeface.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){

            Typeface fontToUse = Typeface.createFromAsset(getActivity().getAssets(), "Eurosti.TTF");
            btn_Siguiente.setTypeface(fontToUse);
            btn_Atras.setTypeface(fontToUse);

        }

        //cuando se pulsa el botón continuar
        btn_Siguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //comprobamos que esté conectado al WIFI de Wibeee
                Activity activity =  getActivity();
                // A null SSID ends the click with no message. Otherwise quotes are stripped and
                // the first five characters are compared case-insensitively: "\"WIBEEE_12\""
                // becomes "WIBEE" and passes, while a name shorter than five characters is
                // compared whole and fails.
                if( Connectivity.getSSID(activity) != null ) {
                    String sSSID = Connectivity.getSSID(activity).replace("\"", "");
                    if (sSSID.length() >= 5)
                        sSSID = sSSID.substring(0, 5);

                    if (!Connectivity.isConnectedWifi(activity) || !sSSID.equalsIgnoreCase("WIBEE")) {
                       showErrorWifi();
                    }
                }
            }
        });
        btn_Atras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

                // Obtenemos el último elemento de la pila fragmentos(a excepción del actual)
                int ntemp = mListener.DesampilarPantalla();

                // Goes to the screen index that DesampilarPantalla returned.
                mListener.onNavigationDrawerItemSelected(ntemp, true);
            }
        });

        return rootView;
    }

    @Override
    public void onPause() {
        super.onPause();
        IsVisible = false;
    }

    @Override
    public void onResume() {
        super.onResume();
        IsVisible = true;
    }


    // Mensaje de aviso de que no estas conectado al Wibeee
    private void showErrorWifi() {
        // Posted to the main looper so that the dialog is built on the UI thread whatever thread
        // calls this.
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run()
            {
                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.txt_notConnected_Wibeee))
                        .setMessage(getResources().getString(R.string.txt_instuctions_wibeee))
                        .setCancelable( false)
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int whichButton ) {
                            }
                        } )
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();
            }} );
    }


    public void showErrorComprobandoFase() {

        // Runs on the main looper, so validatePower's worker thread can call it; the progress
        // dialog is closed before the non-cancelable warning appears.
        Handler refresh = new Handler(Looper.getMainLooper());
        refresh.post(new Runnable() {
            public void run()
            {

                // Quitamos progress dialog
                if (loading != null) {
                    if (loading.isShowing()) {
                        loading.dismiss();
                        loading = null;
                    }
                }

                new AlertDialog.Builder(getActivity())
                        .setTitle(getResources().getString(R.string.aviso))
                        .setMessage(getResources().getString(R.string.vuelvo_a_intentar))
                        .setCancelable( false)
                        .setPositiveButton( android.R.string.ok, new DialogInterface.OnClickListener() {
                            public void onClick( DialogInterface dialog, int whichButton ) {
                            }
                        } )
                        .setIcon(android.R.drawable.ic_dialog_alert)
                        .show();

            }} );
    }


    private void requestPinzasTriInformation() {
        // Each call starts a new task, because an AsyncTask instance runs only once; the string
        // arguments are not read by doInBackground.
        new ConfigurarPinzas().execute("", "");
    }


    private void validatePower()
    {
        // The device calls run on a separate thread, and every change to the dialog is posted back
        // to the main looper.
        new Thread(new Runnable() {
            public void run() {

                try
                {
                    // Both sums are divided by the same count, so this is the same as comparing
                    // the sums. If power123 is larger, the initial order is restored with true; on
                    // a tie or a lower value, the false sequence set at step numAverageIntent + 2
                    // stays.
                    if( power123 / numAverageIntent > power132 / numAverageIntent ) {
                        // La secuencia inicial da más potencia: se vuelve a activar
                        boolean bOk = WifiConfigurationUtilities.setMiruboxTriPhaseSequence(ipDevice, true, idDevice);
                        if( bOk )
                        {
                            Handler refresh = new Handler(Looper.getMainLooper());
                            refresh.post(new Runnable() {
                                public void run()
                                {
                                    // Quitamos progress dialog
                                    if (loading != null) {
                                        if (loading.isShowing()) {
                                            loading.dismiss();
                                            loading = null;
                                        }
                                    }
                                }
                            });
                        }
                        else {
                            // If restoring the initial sequence fails, the progress dialog is
                            // replaced by the retry warning.
                            showErrorComprobandoFase();
                        }
                    }
                    else
                    {
                        // The inverted sequence gave at least as much power, so no command is sent
                        // and only the dialog is closed.
                        Handler refresh = new Handler(Looper.getMainLooper());
                        refresh.post(new Runnable() {
                            public void run()
                            {
                                // Quitamos progress dialog
                                if (loading != null) {
                                    if (loading.isShowing()) {
                                        loading.dismiss();
                                        loading = null;
                                    }
                                }
                            }
                        });
                    }
                } catch (Exception ex) {
                    // On an exception the error is only printed, and the progress dialog is left
                    // as it was.
                    ex.printStackTrace();
                }

            }}).start();

    }

    public void validateTriPinzas()
    {
    }

    /**
     * Performs one step of the phase check per execution and decides in onPostExecute whether to
     * chain another step, validate, or warn.
     */
    private class ConfigurarPinzas extends AsyncTask<String, Integer,Void> {

        /**
         * Starts false for every new task; when numIntent matches no step (above 8 with a count
         * of 3) it stays false and the retry warning is shown.
         */
        boolean bOk;
        @Override
        protected void onPreExecute()
        {
            super.onPreExecute();

        }
        @Override
        protected Void doInBackground(String... params)
        {
            // If the fragment is not visible, no request is made and bOk keeps its default.
            if( IsVisible ) {

                if (numIntent == 1) {

                    // The first reading is discarded and only its request matters; the step counts
                    // as successful whatever the reply is.
                    WifiConfigurationUtilities.getMiruboxTriRealTime(ipDevice, idDevice);
                    bOk = true;
                } else if (numIntent > 1 && numIntent <= numAverageIntent + 1) {
                    // 3) Sumamos el consumo de las tres fases para hacer el promedio

                    String sValue = WifiConfigurationUtilities.getMiruboxTriRealTime(ipDevice, idDevice);
                    // A null or empty reply fails the step, so onPostExecute shows the retry
                    // warning without advancing numIntent.
                    if (sValue != null && sValue.length() > 0) {
                        power123 += Float.parseFloat(sValue);
                        bOk = true;
                    } else {
                        bOk = false;
                    }

                } else if (numIntent == numAverageIntent + 2) {
                    // 4) Setear (comando BeeBo) el tri-phase-sequence = false.
                    bOk = WifiConfigurationUtilities.setMiruboxTriPhaseSequence(ipDevice, false, idDevice);
                    // After the sequence change is accepted, one reading is taken and discarded
                    // before the power132 readings start.
                    if (bOk) {
                        // Hacemos primera request en falso
                        WifiConfigurationUtilities.getMiruboxTriRealTime(ipDevice, idDevice);
                        bOk = true;
                    } else {
                        bOk = false;
                    }
                } else if (numIntent > numAverageIntent + 2 && numIntent <= numAverageIntent * 2 + 2) {
                    // Sumamos el consumo de las tres fases con la secuencia invertida
                    String sValue = WifiConfigurationUtilities.getMiruboxTriRealTime(ipDevice, idDevice);
                    // Same rule as the power123 branch: an empty reply fails the step and stops
                    // the chain with a warning.
                    if (sValue != null && sValue.length() > 0) {
                        power132 += Float.parseFloat(sValue);
                        bOk = true;
                    } else {
                        bOk = false;
                    }
                }
            }

            return null;
        }
        @Override
        protected void onPostExecute(Void result)
        {
            super.onPostExecute(result);

            if( IsVisible ) {

                // Only a successful step advances numIntent, so a failed step can be retried at
                // the same step.
                if (bOk) {
                    numIntent++;
                    // With numAverageIntent 3, the success at step 8 makes numIntent 9 and starts
                    // validatePower. Values above 9 start nothing.
                    if (numIntent == numAverageIntent * 2 + 3)
                        validatePower();
                    else if (numIntent < numAverageIntent * 2 + 3)
                        requestPinzasTriInformation();
                } else {
                    showErrorComprobandoFase();
                }

            }

        }

    }





}
