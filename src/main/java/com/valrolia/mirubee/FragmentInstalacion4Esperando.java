/*
 * Waits for the newly configured device to respond, animating a "waiting" text with dots and
 * polling every ten seconds. Success moves to FragmentInstalacion4Recibe. Reaching
 * Constants.iMaxSecondsValidationConnectionDevice ticks, or a flagged 409 error, moves to
 * FragmentInstalacion4NoRecibe. Both timers start in onResume and are cancelled in onPause, so
 * every resume restarts the count from zero. For WiBeee devices whose feed is not yet saved, each
 * tick tries the inherited AssyncSaveFeed while getisConnectedWibee is false, and polls device
 * status only once the feed is saved.
 */
package com.valrolia.mirubee;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.valrolia.ServicesTools.WifiConfigurationUtilities;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.DeviceController;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentInstalacion4Esperando extends NewMainFragment_Instal {
    private Timer tPuntos;
    private Timer tControl;
    /**
     * Counts control ticks, not seconds, and each tick is 10 s apart. Ticks numbered 0 to limit−1
     * poll and tick number limit gives up, so a limit of 30 would allow about 300 s.
     */
    private int iSecondsControl;
    private TextView txtEsperandoSeñal;
    /**
     * Number of dots on the next repaint. It cycles 0, 1, 2, 3 and then back to 0.
     */
    private int iPuntos;
    /**
     * This class's own flag, hiding the inherited one. It is set only in onResume and onPause.
     */
    private boolean IsVisible = false;
    private boolean savingfeed;
    /**
     * The most recent save-feed task. A later tick cancels it if it is still running.
     */
    private NewMainFragment_Instal.AssyncSaveFeed sf;
    private boolean showError = false;
    private boolean showErrorDissmissed = false;

    public static FragmentInstalacion4Esperando newInstance(boolean _reconfigurarWifiState) {
        FragmentInstalacion4Esperando f = new FragmentInstalacion4Esperando();

        Bundle args = new Bundle();
        args.putBoolean("reconfigurarWifiState", _reconfigurarWifiState);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.reconfigurarWifiState = getArguments().getBoolean("reconfigurarWifiState");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Selección instalación dispositivo");
        View v = inflater.inflate(R.layout.fragment_instalacion4_esperando, container, false);

        this.txtEsperandoSeñal = (TextView) v.findViewById(R.id.txtEsperandoSeñal);

        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        IsVisible = true;

        this.tPuntos = new Timer();
        this.iPuntos = 0;
        // The flag is checked on the timer thread and again on the UI thread, because onPause can
        // run between posting the runnable and running it.
        this.tPuntos.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {

                if (IsVisible == true) {
                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (IsVisible == true) {
                                String sText = getResources().getString(R.string.esperando_señal);
                                for (int i = 0; i < iPuntos; i++) {
                                    sText = sText + ".";
                                }
                                txtEsperandoSeñal.setText(sText);

                                iPuntos++;
                                if (iPuntos >= 4)
                                    iPuntos = 0;
                            }
                        }
                    });
                }
            }
        }, 0, 200);

        this.tControl = new Timer();
        this.iSecondsControl = 0;
        this.tControl.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // The inherited 409 flag forces this tick straight into the failure branch, which
                // passes the flag on to the next screen.
                if (is409Error) {
                    Utils.Escriure("isError409: " + is409Error);
                    iSecondsControl = 999999;
                }

                if (iSecondsControl < Constants.iMaxSecondsValidationConnectionDevice) {

                    getActivity().runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()) {

                                // When only the Wi-Fi is being reconfigured, the feed counts as
                                // already saved, so the tick goes straight to polling status.
                                if (reconfigurarWifiState == true) {
                                    feedSavedOK = true;
                                }

                                if (feedSavedOK == false) {
                                    //Comprovar encara que estigui en el wifi.
                                    if (WifiConfigurationUtilities.getisConnectedWibee() == false) {
                                        //Si es que sí que NO esta en el mateix wifi que el movil....

                                        if (sf != null && sf.getStatus() == AsyncTask.Status.RUNNING) {
                                            sf.cancel(true);
                                        } else {
                                            if (showError == false && savingfeed == false) {
                                                sf = new AssyncSaveFeed(SingletonMirubee.getInstance().getDeviceMacWiBeee(), false);
                                                sf.execute();
                                            } else {
                                                if (showError == true && showErrorDissmissed == true) {
                                                    // Once an error has been shown and dismissed, the
                                                    // counter jumps so the next tick takes the failure
                                                    // branch, provided the limit is below that value.
                                                    iSecondsControl = 99999;
                                                }
                                            }
                                        }
                                    }
                                } else {
                                    // Polls device status only when the feed is saved or the
                                    // device is not a WiBeee.
                                    new UpdateData().execute();
                                }
                            } else {
                                new UpdateData().execute();
                            }
                        }
                    });
                } else {
                    // Both timers are cancelled before navigating so no further tick runs. The
                    // listener is null-checked because the fragment may already be detached.
                    tPuntos.cancel();
                    tControl.cancel();
                    MyDissmis();
                    FragmentInstalacion4NoRecibe fecr = FragmentInstalacion4NoRecibe.newInstance(is409Error);

                    if (mListener !=null) {
                        mListener.afegirFragment(fecr);
                    }
                }
                // Incremented after every tick, including the ones that start a save and the one
                // that navigates away.
                iSecondsControl++;
                Utils.Escriure("WIFI_install esperant: iSecondsControl" + iSecondsControl);

            }
        }, 0, 10000);

    }

    @Override
    public void onPause() {
        // A cancelled Timer cannot be scheduled again, so onResume always creates new ones.
        IsVisible = false;
        this.tPuntos.cancel();
        this.tControl.cancel();
        super.onPause();
    }

    @Override
    public boolean IsFragmentVisible() {
        return this.isVisible();
    }

    private class UpdateData extends AsyncTask<Void, Integer, Void> {
        boolean bReciboDatos = false;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

        }

        @Override
        protected Void doInBackground(Void... params) {

            // Polls the currently selected device. True means the device reported data.
            bReciboDatos = DeviceController.getDeviceStatus(SingletonMirubee.getInstance().currentDeviceSelected);

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);


            //check connection
            if (bReciboDatos == true) {
                // On success both timers stop, so no later tick can poll again or navigate to the
                // failure screen. On false, the next control tick simply polls again.
                tPuntos.cancel();
                tControl.cancel();
                Utils.Escriure("WIFI_install esperant onPostExecute: tControl.cancel --- iSecondsControl: " + iSecondsControl);
                FragmentInstalacion4Recibe fr4r = FragmentInstalacion4Recibe.newInstance();
                if (mListener != null) mListener.afegirFragment(fr4r);
            } else {
                Utils.Escriure("WIFI_install esperant onPostExecute: ERROOOOOOOOOR iSecondsControl: " + iSecondsControl);
            }
        }
    }

}
