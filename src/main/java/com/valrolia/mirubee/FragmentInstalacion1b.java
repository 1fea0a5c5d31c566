/*
 * Runs an installation step that checks the phone has joined the device's access point and, for
 * device types whose configuration asks for phase ordering, works out the clamp phase sequence
 * before moving on to FragmentInstalacion3bConectado. The Next button schedules a progress dialog
 * after one second and a connection check after five, both on the shared handler. A successful
 * check either goes straight on or starts validateTriPinzas. Validation reads the device id on a
 * worker thread and sets sequence 123, then chains ConfigurarPinzas tasks that sum power readings
 * under 123 and then under 132, driven by the static step counter numIntent. validatePower
 * compares the two averages, sends 123 again if it read higher, and navigates; each failure ends
 * in showErrorComprobandoFase.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.WifiConfigurationUtilities;
import com.valrolia.Singleton.SingletonMirubee;

/**
 * Esta clase es el fragment de la información 1 de x pasos para instalar la Mirubox
 */
public class FragmentInstalacion1b extends NewMainFragment_Instal {
    /**
     * Step counter for the ConfigurarPinzas chain, reset to 1 when validation starts and advanced
     * by onPostExecute; it is static, so all instances of this fragment share it.
     */
    private static int numIntent = 0;

    /**
     * True between onResume and onPause; ConfigurarPinzas makes no request and takes no next step
     * while it is false, so leaving the screen stops the chain.
     */
    private boolean IsVisible = false;

    /**
     * Device id and address used by every request of one validation run; set on the worker thread
     * in startValidarPinzasProces and read by later tasks and by validatePower.
     */
    private String idDevice;
    private String ipDevice;

    /**
     * Sums of the power readings taken with sequence 123 and with 132, both reset to 0 at the
     * start of each run.
     */
    private float power123 = 0;
    private float power132 = 0;

    /**
     * Readings per sequence; with 3, a run makes 8 requests (steps 1 to 8) and reaches
     * validatePower when numIntent becomes 9.
     */
    private int numAverageIntent = 3;

    private RelativeLayout btn_Siguiente;
    private RelativeLayout btn_Atras;

    ProgressDialog loading ;
    /**
     * Holds the Next button's pending dialog and connection-check runnables so they can be cleared
     * together.
     */
    private final Handler handler = new Handler();


    /**
     * Puts the reconfiguration flag in the arguments so onCreate can restore it when the system
     * recreates the fragment.
     */
    public static FragmentInstalacion1b newInstance(boolean reconfigurarWifiState)
    {
        FragmentInstalacion1b vInfroWibeeeSelecDispo = new FragmentInstalacion1b();
        Bundle args = new Bundle();

        args.putBoolean("reconfigurarWifiState",reconfigurarWifiState);
        vInfroWibeeeSelecDispo.setArguments(args);
        return vInfroWibeeeSelecDispo;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without arguments the inherited reconfigurarWifiState is left unchanged.
        if (getArguments() != null) {
            this.reconfigurarWifiState = getArguments().getBoolean("reconfigurarWifiState");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((MirubeeApplication)getActivity().getApplication()).sendTracker("Configuración Mirubox V2");
        View vista = inflater.inflate(R.layout.fragment_instalacion1b, container, false);
        Utils.Escriure("INSTALL NAVEGACIO nextScreen --- FragmentInstalacion1b");


        RelativeLayout rl_container = (RelativeLayout) vista.findViewById(R.id.container_principal);
        // Gives the container a fresh id from Utils.getNextIdVista and keeps it in
        // iContainerPrincipalID, so each instance's container gets its own id.
        iContainerPrincipalID = Utils.getNextIdVista();
        rl_container.setId(iContainerPrincipalID);


        btn_Siguiente = (RelativeLayout) vista.findViewById(R.id.button_siguiente);
        btn_Atras = (RelativeLayout) vista.findViewById(R.id.button_atras);

        final TextView txt_wifiSuggested = (TextView) vista.findViewById(R.id.txt_red_wibeee_suggested);
        // The first replace leaves the text as it is; the second turns lowercase "wibeee" into
        // "WIBEEE".
        txt_wifiSuggested.setText(getString(R.string.txt_red_wibeee_suggested).replace("WIBEEE","WIBEEE").replace("wibeee","WIBEEE"));

        btn_Siguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A tap before the dialog appears starts the check again instead of a second one.
                handler.removeCallbacksAndMessages(null);

                // After one second show the progress dialog, creating it only the first time; it
                // cannot be cancelled by the user, so it stays until the check below or a later
                // step closes it.
                handler.postDelayed(new Runnable() {
                    public void run() {
                    if (loading == null) {
                        loading = new ProgressDialog( getActivity());
                        loading.setCancelable(false);
                        loading.setIndeterminate(true);
                        loading.setMessage(getResources().getString(R.string.instalacionConectandoDispositivo));
                    }
                    loading.show();
                    }
                }, 1000);

                // After five seconds check the connection; the dialog is closed on both paths,
                // since each one ends this wait.
                handler.postDelayed(new Runnable() {
                    public void run() {
                        if(WifiConfigurationUtilities.getisConnectedWibee()) {
                            if (loading != null && loading.isShowing())
                                loading.dismiss();

                            // Phase validation runs only for device types with phase_order set and
                            // only outside a reconfiguration; otherwise the flow goes straight to
                            // the connected screen.
                            if(SingletonMirubee.getInstance().getDeviceTypeConfiguration().phase_order && !reconfigurarWifiState)
                                validateTriPinzas();
                            else{
                                FragmentInstalacion3bConectado vInfroWibeeeInstall2call = FragmentInstalacion3bConectado.newInstance(reconfigurarWifiState);
                                mListener.afegirFragment(vInfroWibeeeInstall2call);
                            }
                        }else{
                            if (loading != null && loading.isShowing())
                                loading.dismiss();
                            showErrorWifi();
                        }

                    }
                }, 5000);


            }
        });

        btn_Atras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDissmis();
            }
        });

        vista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //no se quiere cerrar el fragment al hacer touch fuera del cuadro
            }
        });


        return vista;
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

    @Override
    public boolean IsFragmentVisible() {
        return IsVisible;
    }

    @Override
    public void onDestroyView() {
        // A screen left before the delayed dialog and connection check run drops them.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }


    /**
     * Posts to the main looper so it can be called from any thread; the OK button only closes the
     * alert, leaving the user on this screen to tap Next again.
     */
    private void showErrorWifi(){
        new android.os.Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    public void run() {
                        String sNoConnect = getResources().getString(R.string.txt_instuctions_wibeee).replace("WIBEEE","WIBEEE").replace("wibeee","WIBEEE");
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.txt_notConnected_Wibeee))
                                .setMessage(sNoConnect)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });
    }

    /**
     * Shows the inherited loading dialog, then waits five seconds on a new Handler before starting
     * the worker thread.
     */
    public void validateTriPinzas(){

        openLoading();
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startValidarPinzasProces();
            }
        },5000);
    }

    public void startValidarPinzasProces(){
        // Network calls run off the main thread; results reach the UI only through
        // showErrorComprobandoFase or the ConfigurarPinzas chain.
        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    /** si el dep està seleccionat agafo la ip del device seleccionat; un dep nou respon al seu punt d'accés **/
                    if(reconfigurarWifiState && SingletonMirubee.getInstance().currentDeviceSelected != null && SingletonMirubee.getInstance().currentDeviceSelected.ip != null && !SingletonMirubee.getInstance().currentDeviceSelected.ip.equalsIgnoreCase("")){
                        ipDevice = SingletonMirubee.getInstance().currentDeviceSelected.ip;
                        Utils.Escriure("Trifase ip: " + ipDevice);
                    }else {
                        Utils.Escriure("Trifase ip constant");
                        ipDevice = Constants.ipDevice;
                    }
                    // per a que comenci el processament d'enviament de peticions.
                    numIntent = 1;
                    // inicialitzar la variable d'aquesta durada dels pecticions
                    power123 = 0;
                    power132 = 0;

                    // primer comprobem l'id del dep
                    idDevice = WifiConfigurationUtilities.getMiruboxTriIdDevice(ipDevice);
                    // A null or empty id stops the run with the retry message before any phase is
                    // changed.
                    if(idDevice != null && !idDevice.equalsIgnoreCase("")){
                        // assignem la fase 123
                        boolean resultPinzas =  WifiConfigurationUtilities.setMiruboxTriPhaseSequence(ipDevice,true,idDevice);
                        // The reading chain starts at step 1 only when the device accepts sequence
                        // 123.
                        if(resultPinzas){
                            Utils.Escriure("Trifase requestPinzasTriInformation");
                            requestPinzasTriInformation();
                        }else{
                            Utils.Escriure("Trifase ELSE.0");
                            showErrorComprobandoFase();
                        }
                    }else{
                        Utils.Escriure("Trifase ELSE.1");
                        showErrorComprobandoFase();
                    }
                } catch (Exception e) {
                    // Any exception here closes the loading dialog and shows the retry message;
                    // showErrorComprobandoFase closes it again on the main thread.
                    closeLoading();
                    showErrorComprobandoFase();
                    Utils.Escriure("Trifase error: " + e.toString());
                    e.printStackTrace();
                }
            }
        });
        thread.start();
    }

    /**
     * Posted to the main looper because callers run on worker threads and in task callbacks; the
     * loading dialog is closed first, so the run's progress ends with this alert.
     */
    public void showErrorComprobandoFase(){
        new android.os.Handler(Looper.getMainLooper()).post(
                new Runnable() {
                    public void run() {
                        closeLoading();
                        String sNoConnect = getResources().getString(R.string.vuelvo_a_intentar);
                        new AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.aviso))
                                .setMessage(sNoConnect)
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                })
                                .setIcon(android.R.drawable.ic_dialog_alert)
                                .show();
                    }
                });
    }

    /**
     * Each call runs a fresh ConfigurarPinzas task, since an AsyncTask instance can execute only
     * once; doInBackground does not read the empty parameters.
     */
    private void requestPinzasTriInformation(){
        Utils.Escriure("Trifase requestPinzasTriInformation   ba.execute. numIntent: " +  numIntent);
        ConfigurarPinzas ba = new ConfigurarPinzas();
        ba.execute("","");
    }

    private void validatePower(){
        /** una vez tenemos realizadas las comprobaciones hacemos la media
         * y nos fiamos de la que tenga la potencia mas alta **/

        Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                try {

                    // Both sums are divided by the same count, so this equals comparing the sums;
                    // for example, sums 30 and 24 give averages 10 and 8 and keep 123. A tie or a
                    // higher 132 reading takes the else branch.
                    if((power123/numAverageIntent) > (power132/numAverageIntent)){
                        // The device is left on 132 after the chain, so 123 is sent again before
                        // moving on; a refused request shows the retry message.
                        if(WifiConfigurationUtilities.setMiruboxTriPhaseSequence(ipDevice,true,idDevice)){

                            new android.os.Handler(Looper.getMainLooper()).post(
                                    new Runnable() {
                                        public void run() {
                                            Utils.Escriure("Trifase requestPinzasTriInformation onPostExecute. numIntent: " +  numIntent + " validatePower - FI primer");
                                            closeLoading();

                                            FragmentInstalacion3bConectado vInfroWibeeeInstall2call = FragmentInstalacion3bConectado.newInstance(reconfigurarWifiState);
                                            mListener.afegirFragment(vInfroWibeeeInstall2call);
                                    }
                                });
                        }else{
                            showErrorComprobandoFase();
                        }
                    }else{
                        // Sequence 132 is already set on the device, so the run only closes the
                        // dialog and moves on.
                        new android.os.Handler(Looper.getMainLooper()).post(
                                new Runnable() {
                                    public void run() {
                                        Utils.Escriure("Trifase requestPinzasTriInformation onPostExecute. numIntent: " +  numIntent + " validatePower - FI segon");
                                        closeLoading();
                                        FragmentInstalacion3bConectado vInfroWibeeeInstall2call = FragmentInstalacion3bConectado.newInstance(reconfigurarWifiState);
                                        mListener.afegirFragment(vInfroWibeeeInstall2call);
                                    }
                                });
                    }

                }catch (Exception e){
                    e.printStackTrace();
                    showErrorComprobandoFase();
                }
            }
        });
        thread.start();


    }

    /**
     * One step of the reading chain: doInBackground makes the request chosen by numIntent and
     * records in bOk whether it succeeded, and onPostExecute starts the next step, hands over to
     * validatePower or shows the error.
     */
    private class ConfigurarPinzas extends AsyncTask<String,Integer,Void> {

        /**
         * Starts false in each new task; if doInBackground skipped its request, a visible
         * onPostExecute treats the step as failed.
         */
        boolean bOk;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            Utils.Escriure("Trifase requestPinzasTriInformation onPreExecute. numIntent: " +  numIntent);
        }

        @Override
        protected Void doInBackground(String... params) {
            Utils.Escriure("Trifase requestPinzasTriInformation doInBackground - hello. numIntent: " +  numIntent);
            if(IsVisible) {
                Utils.Escriure("Trifase requestPinzasTriInformation doInBackground - visible. numIntent: " +  numIntent);

                // Realizamos la tercera peticion  de realTime.json
                if(numIntent == 1) {
                    // Step 1 takes one reading under 123 and discards it, so that value never
                    // enters the average.
                    WifiConfigurationUtilities.getMiruboxTriRealTime(ipDevice, idDevice);

                    bOk = true;
                } else if(numIntent >1 && numIntent <= numAverageIntent+1 ){
                    String power = WifiConfigurationUtilities.getMiruboxTriRealTime(ipDevice,idDevice);
                    if (power != null  && power.length() > 0) {
                        power123 = power123 + Float.parseFloat(power);
                        bOk = true;
                    } else {
                        bOk = false;
                    }
                    //Assignem la fase 132
                } else if(numIntent == numAverageIntent+2){
                    // Step numAverageIntent+2 (5 with 3) switches to 132 and makes one discarded
                    // reading, as step 1 does for 123.
                    boolean resultPinzas =  WifiConfigurationUtilities.setMiruboxTriPhaseSequence(ipDevice,false,idDevice);
                    if(resultPinzas){
                        WifiConfigurationUtilities.getMiruboxTriRealTime(ipDevice,idDevice);
                        bOk = true;
                    }else{
                        bOk = false;
                    }
                } else if(numIntent > numAverageIntent+2 && numIntent <= numAverageIntent*2+2 ){
                    // Steps numAverageIntent+3 to 2*numAverageIntent+2 (6 to 8 with 3) add each
                    // reading to power132.
                    String power = WifiConfigurationUtilities.getMiruboxTriRealTime(ipDevice,idDevice);

                    if (power != null  && power.length() > 0) {
                        power132 = power132 + Float.parseFloat(power);
                        bOk = true;
                    } else {
                        bOk = false;
                    }
                }
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void resultat) {
            super.onPostExecute(resultat);
            if(IsVisible) {
                if (bOk) {
                    // Only a successful step advances the counter; a failed one stops the chain
                    // with the retry message, and a new run restarts it at 1.
                    numIntent++;
                    // After step 2*numAverageIntent+2 (8) succeeds the counter is 9, and both sums
                    // are complete.
                    if (numIntent == numAverageIntent * 2 + 3) {
                        // realizamos la media y nos quedamos con los resultados de la fase 132 y la 123 y comparamos.
                        Utils.Escriure("Trifase requestPinzasTriInformation onPostExecute. numIntent: " + numIntent + " validatePower");
                        validatePower();
                    } else if (numIntent < numAverageIntent * 2 + 3) {
                        Utils.Escriure("Trifase requestPinzasTriInformation onPostExecute. numIntent: " + numIntent + " requestPinzasTriInformation");
                        requestPinzasTriInformation();
                    }
                }else{
                    Utils.Escriure("Trifase requestPinzasTriInformation onPostExecute. numIntent: " + numIntent +  " showErrorComprobandoFase");
                    showErrorComprobandoFase();
                }
            }

        }

    }
}
