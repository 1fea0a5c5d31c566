/*
 * Lists the Wi-Fi networks found by a scan, lets the user pick one and type its password if it is
 * secured, then sends that configuration to the device and moves on to the waiting screen if it
 * succeeds. onCreateView shows a progress dialog after one second and starts the first
 * BacGetWifiList scan after five. The scan fills lstWifiInformation off the UI thread, then closes
 * the dialog and either fills the list or shows an alert. Tapping an open network triggers Next
 * straight away, while tapping a secured one swaps the list for the password panel. Next runs
 * setWifiConfiguration on a new thread using wifiSelected and the typed password. The UI
 * callbacks, the scan task and that worker thread all share lstWifiInformation, wifiSelected and
 * loading.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.WifiConfigurationUtilities;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.WifiInformation;

import java.util.ArrayList;

public class FragmentInstalacion3bConectado extends NewMainFragment_Instal {
    /**
     * Created lazily by whichever comes first, the one-second delayed runnable or
     * setWifiConfiguration, and reused after that. It is dismissed by the scan's onPostExecute, or
     * after configuration for WiBeee devices.
     */
    ProgressDialog loading;
    private RelativeLayout btn_Siguiente;
    private RelativeLayout btn_Atras;
    ListView lista_wifis;
    /**
     * True while the password is masked, so the first tap on the eye reveals it and each later tap
     * flips it back.
     */
    private Boolean isSecureType;
    /**
     * Replaced by each scan. List positions index straight into it, which only holds because the
     * adapter is built from this same list.
     */
    ArrayList<WifiInformation> lstWifiInformation;
    /**
     * Null until a row is tapped, since each new view resets it. setWifiConfiguration reads it.
     */
    WifiInformation wifiSelected;
    private EditText password;
    private TextView eyeIcon;
    private FrameLayout wifiCredentials;
    private TextView txtInfo;
    private Button refresListButton;
    /**
     * Bound to the thread that creates the fragment, and it holds the delayed dialog and scan
     * runnables so that onDestroyView can drop them.
     */
    private final Handler handler = new Handler();

    /**
     * The flag goes into the arguments so it survives recreation of the fragment. onCreate reads
     * it back into the inherited field, which is later handed on to the waiting screen.
     */
    public static FragmentInstalacion3bConectado newInstance(boolean _reconfigurarWifiState) {
        FragmentInstalacion3bConectado f = new FragmentInstalacion3bConectado();

        Bundle args = new Bundle();
        args.putBoolean("reconfigurarWifiState", _reconfigurarWifiState);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // With no arguments, the inherited reconfigurarWifiState keeps whatever value it already
        // had.
        if (getArguments() != null) {
            this.reconfigurarWifiState = getArguments().getBoolean("reconfigurarWifiState");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Selección instalación dispositivo");
        View v = inflater.inflate(R.layout.fragment_instalacion3b_conectado, container, false);
        final Activity act = this.getActivity();

        this.btn_Siguiente = (RelativeLayout) v.findViewById(R.id.button_siguiente);
        this.btn_Atras = (RelativeLayout) v.findViewById(R.id.button_atras);

        // Next stays hidden until a password is typed. Open networks reach its listener through
        // callOnClick, which runs the listener even on a hidden view.
        this.btn_Siguiente.setVisibility(View.GONE);

        this.btn_Siguiente.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Utils.Escriure("WIFI_install btn_Siguiente click");
                // save the Wifi configuration off the UI thread
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // On true, the waiting screen is added with the same reconfigure flag.
                            // On false, the alert is built inside runOnUiThread, because dialogs
                            // have to be shown from the UI thread.
                            if (setWifiConfiguration() == true) {
                                Utils.Escriure("WIFI_install btn_Siguiente HOLA");
                                FragmentInstalacion4Esperando fe4 = FragmentInstalacion4Esperando.newInstance(reconfigurarWifiState);
                                // Called from the worker thread here.
                                mListener.afegirFragment(fe4);
                            }
                            else{
                                Utils.Escriure("WIFI_install btn_Siguiente ALERT");
                                act.runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        AlertDialog alert = new AlertDialog.Builder(act)
                                                .setTitle(getResources().getString(R.string.aviso))
                                                .setMessage(getResources().getString(R.string.instalacionErrorDispositivo))
                                                .setCancelable(false)
                                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                                    public void onClick(DialogInterface dialog, int which) {
                                                    }
                                                })
                                                .setIcon(android.R.drawable.ic_dialog_alert)
                                                .show();
                                    }
                                });
                            }
                        } catch (Exception e) {
                            // Any exception is only logged, so the user sees no alert and stays on
                            // this screen.
                            e.printStackTrace();
                        }
                    }
                }).start();
            }
        });

        this.btn_Atras.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                MyDissmis();
            }
        });

        lista_wifis = (ListView) v.findViewById(R.id.lista_wifi);
        lista_wifis.setOnItemClickListener(new AdapterView.OnItemClickListener() {
                                               @Override
                                               public void onItemClick(AdapterView<?> adapter, View v,
                                                                       int position, long id) {
                                                   // handle click
                                                   wifiSelected = lstWifiInformation.get(position);
                                                   Utils.Escriure("WIFI_install click");
                                                   // A security type of "none" or "0" counts as open.
                                                   // Any other value opens the password panel instead.
                                                   if (wifiSelected.getSecurityType().equals("none") ||
                                                           wifiSelected.getSecurityType().equals("0")) {
                                                       Utils.Escriure("WIFI_install setWifiConfiguration");
                                                       // open network: save the Wifi configuration directly, as Next
                                                       // does for a secured one, off the UI thread
                                                       btn_Siguiente.callOnClick();
                                                   } else {
                                                       // INVISIBLE keeps the list's layout space. Nothing
                                                       // in this class shows the list or the refresh button
                                                       // again.
                                                       lista_wifis.setVisibility(View.INVISIBLE);
                                                       refresListButton.setVisibility(View.INVISIBLE);
                                                       wifiCredentials.setVisibility(View.VISIBLE);
                                                       txtInfo.setText(R.string.introduce_password);

                                                   }
                                               }
                                           }
        );

        this.wifiCredentials = (FrameLayout) v.findViewById(R.id.wifiCredentials);
        this.wifiCredentials.setVisibility(View.GONE);
        // Reset on every view creation so a selection from an earlier view is never reused.
        this.wifiSelected = null;

        this.password = (EditText) v.findViewById(R.id.txtPassword);
        this.password.addTextChangedListener(new TextWatcher() {

            @Override
            public void afterTextChanged(Editable arg0) {
                // The raw, untrimmed text is checked, so a field holding only spaces shows Next.
                // setWifiConfiguration then trims it, so "  " is sent as an empty password.
                if (!password.getText().toString().equals("")) {
                    btn_Siguiente.setVisibility(View.VISIBLE);
                } else {
                    btn_Siguiente.setVisibility(View.GONE);
                }
            }

            @Override
            public void beforeTextChanged(CharSequence s, int start, int count,
                                          int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before,
                                      int count) {
            }

        });

        this.isSecureType = true;

        this.eyeIcon = (TextView) v.findViewById(R.id.eye);
        this.eyeIcon.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                Utils.Escriure("WIFI_install btn_Siguiente click");
                // Each tap switches between the visible-password and password input types and
                // swaps the icon glyph, then puts the cursor back at the end of the text.
                if (isSecureType) {
                    isSecureType = false;
                    eyeIcon.setText("\uf070");
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                    password.setSelection(password.getText().length());
                } else {
                    isSecureType = true;
                    eyeIcon.setText("\uf06e");
                    password.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_PASSWORD);
                    password.setSelection(password.getText().length());
                }
            }
        });

        this.txtInfo = (TextView) v.findViewById(R.id.txtInfo);
        this.txtInfo.setText(R.string.selecciona_red_wifi_casa);

        this.refresListButton = (Button) v.findViewById(R.id.refresListButton);
        this.refresListButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clearing the adapter empties the list while the new scan runs, and that scan's
                // onPostExecute sets a fresh adapter. A refresh shows no progress dialog unless
                // one is still open.
                lista_wifis.setAdapter(null);
                new BacGetWifiList().execute("", "");
            }
        });

        // The dialog appears at 1 s and the scan starts at 5 s. The first scan's onPostExecute
        // closes the dialog, so the dialog covers both the wait and the scan.
        handler.postDelayed(new Runnable() {
            public void run() {

                if (loading == null) {
                    loading = new ProgressDialog(getActivity());
                    loading.setCancelable(false);
                    loading.setIndeterminate(true);
                    loading.setMessage(getResources().getString(R.string.instalacionConectandoDispositivo));
                }
                loading.show();
            }
        }, 1000);

        handler.postDelayed(new Runnable() {
            public void run() {
                new BacGetWifiList().execute("", "");
            }
        }, 5000);

        // An empty listener makes the root view clickable, so taps on empty parts of this screen
        // are consumed here instead of reaching the views underneath.
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
            }
        });

        return v;
    }

    @Override
    public boolean IsFragmentVisible() {
        return this.isVisible();
    }

    @Override
    public void onDestroyView() {
        // A screen left before the delayed dialog and first scan run drops them.
        handler.removeCallbacksAndMessages(null);
        super.onDestroyView();
    }

    private boolean setWifiConfiguration() {
        // Only WiBeee devices get the progress dialog while the configuration is sent. This method
        // runs on the worker thread, so both showing and dismissing the dialog are posted to the
        // UI thread.
        if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()) {
            Utils.Escriure("WIFI_install setWifiConfiguration.0");
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loading == null) {
                        loading = new ProgressDialog(getActivity());
                        loading.setCancelable(false);
                        loading.setIndeterminate(true);
                        loading.setMessage(getResources().getString(R.string.instalacionConectandoDispositivo));
                    }
                    loading.show();
                }
            });
        }

        Utils.Escriure("WIFI_install setWifiConfiguration.1");
        String strPassword = "";
        // toString never returns null, so this comes down to an empty check. An empty field sends
        // "", as for an open network. Otherwise the trimmed text is sent, so " abc " becomes
        // "abc".
        if (this.password.getText().toString() != null
                && !this.password.getText().toString().equals("")) {
            strPassword = this.password.getText().toString().trim();
        }

        // SSID, channel and security type all come from the selected row. The boolean result is
        // the only success signal the caller checks.
        boolean result = WifiConfigurationUtilities.setWifiConfiguration(wifiSelected.getSSID(), strPassword, wifiSelected.getChannel(), wifiSelected.getSecurityType(), true);
        Utils.Escriure("WIFI_install setWifiConfiguration. hello he retornat. result: " + result);

        if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()) {
            getActivity().runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (loading != null && loading.isShowing()) {
                        loading.dismiss();
                    }
                }
            });
        }
        return result;
    }

    /**
     * The String parameters passed to execute are not read. The scan runs in doInBackground and
     * the UI is updated in onPostExecute.
     */
    private class BacGetWifiList extends AsyncTask<String, Integer, Void> {
        /**
         * True only when the scan returned a list that is non-null and non-empty.
         */
        boolean bOk;

        @Override
        protected void onPreExecute() {

            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(String... params) {
            // IsVisible is the inherited flag. When it is false, no scan runs, bOk stays false and
            // lstWifiInformation is left unchanged.
            if (IsVisible == true) {

                // This empty list is replaced at once by the scan result, which may be null.
                lstWifiInformation = new ArrayList<WifiInformation>();
                WifiConfigurationUtilities wifiConfigurationUtils = new WifiConfigurationUtilities();
                lstWifiInformation = wifiConfigurationUtils.getWifisConfigurationInformation();
                bOk = (lstWifiInformation != null && lstWifiInformation.size() > 0);
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Dismissed even when the screen was paused and the scan skipped, so the
            // non-cancelable dialog never outlives the scan; the refresh button scans again.
            if (loading != null && loading.isShowing()) {
                loading.dismiss();
            }

            if (IsVisible == true) {

                // A null or empty result shows the alert and leaves the list empty. The refresh
                // button can then scan again.
                if (bOk == false) {
                    AlertDialog alert = new AlertDialog.Builder(getActivity())
                            .setTitle(getResources().getString(R.string.aviso))
                            .setMessage(getResources().getString(R.string.instalacionErrorDispositivo))
                            .setCancelable(false)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .setIcon(android.R.drawable.ic_dialog_alert)
                            .show();

                } else {
                    CustomListAdapter_Wifi adapter = new CustomListAdapter_Wifi(getActivity(), getResources(), lstWifiInformation);
                    lista_wifis.setAdapter(adapter);

                }
            }
        }
    }

    /**
     * Does the same as the Back button.
     */
    private void goTopreviousScreen(){
        MyDissmis();
    }

}
