/*
 * A screen that runs a meter firmware update and reacts to its progress. Each button stores mode
 * flags (isDirectUpdate, isSecondExecution, shouldUseLocalIP, wifiConfiguration) in the shared
 * SingletonMirubee and then starts a FirmwareUpdateExecutorService at a given Step.
 * FirmwareUpdateEvent objects arrive on the EventBus, and only while the fragment is started. They
 * drive a shared ProgressDialog and decide the next UI state. In direct mode the update pauses
 * twice for the user: at STEP3 to reveal the direct-update panel, and at STEP5 to show new
 * instructions. It finishes at STEP6 by restoring the saved Wi-Fi settings and showing success or
 * a reconfigure option.
 */
package com.valrolia.mirubee;

import android.Manifest;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.WifiConfigurationUtilities;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.mirubee.FirmwareUpdateProgressView.Step;

import java.util.ArrayList;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;
import org.greenrobot.eventbus.ThreadMode;

public class UpdateFirmware extends NewMainFragment {
    private Button actualizar;
    private Button actualizar2;
    /**
     * Request code passed to requestPermissions in onCreateView and matched in
     * onRequestPermissionsResult.
     */
    final int PERMISSIONS_STORAGE = 999;
    private Button actualizar_firmware_action_Direct;
    ProgressDialog loading;
    private TextView update_Instrucciones, update_Instrucciones2, update_Instrucciones3;
    private LinearLayout direct_update, reconfigurar_medidor_fw_layout;
    private Button reconfigurarMedidor;

    /**
     * Set only by showUpdateCorrect when no reconfiguration is needed. While true, the back key
     * leaves for FragmentMedidores instead of cancelling the update.
     */
    boolean updatedCorrect = false;

    /**
     * Created lazily by startFirmwareUpdate and reused for every later start. Cancelling it is
     * skipped while it is still null.
     */
    private FirmwareUpdateExecutorService firmwareUpdateExecutor;

    public UpdateFirmware() {
    }

    public static UpdateFirmware newInstance() {
        UpdateFirmware fragment = new UpdateFirmware();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    private TextView update_title;

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case PERMISSIONS_STORAGE: {
                // The permission is checked again on every button press via getPermissions()
                return;
            }
            default:
                break;
        }
    }

    /**
     * Checks only WRITE_EXTERNAL_STORAGE, although onCreateView requests read and write together.
     * Below API 23 the install-time grant is assumed, so this returns true.
     */
    private boolean getPermissions() {
        boolean bHasPermissions = true;
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                bHasPermissions = false;
            } else {
                bHasPermissions = true;
            }
        } else {
            bHasPermissions = true;
        }
        return bHasPermissions;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_update_firmware, container, false);

        // The request is fired without waiting. Each button checks again through getPermissions
        // before doing anything.
        if (Build.VERSION.SDK_INT >= 23) {
            if (ContextCompat.checkSelfPermission(getActivity(), Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE}, PERMISSIONS_STORAGE);
            }

        }

        actualizar = (Button) view.findViewById(R.id.actualizar_firmware_action);
        actualizar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (getPermissions()) {

                    // Standard update: every mode flag is cleared. This way onFirmwareUpdateEvent
                    // never takes the STEP3 or STEP5 pauses, and the run goes straight through to
                    // STEP6.
                    SingletonMirubee.getInstance().isDirectUpdate = false;
                    SingletonMirubee.getInstance().isSecondExecution = false;
                    SingletonMirubee.getInstance().shouldUseLocalIP = false;

                    // A fresh empty list means STEP6 finds no three-entry configuration and skips
                    // the Wi-Fi restore.
                    SingletonMirubee.getInstance().wifiConfiguration = new ArrayList<String>();

                    updateDeviceFirmware();

                } else {
                    showErrorPermissions();
                }

            }
        });

        actualizar2 = (Button) view.findViewById(R.id.actualizar_firmware_action2);
        actualizar2.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (getPermissions()) {

                    // Direct mode makes STEP3 pause the run. shouldUseLocalIP is false, so the
                    // pause happens on this first pass.
                    SingletonMirubee.getInstance().isDirectUpdate = true;

                    SingletonMirubee.getInstance().shouldUseLocalIP = false;

                    SingletonMirubee.getInstance().wifiConfiguration = new ArrayList<String>();
                    if (SingletonMirubee.getInstance().getDeviceIDWiBeee() == null || SingletonMirubee.getInstance().getDeviceIDWiBeee().equalsIgnoreCase("")) {
                        SingletonMirubee.getInstance().setDeviceIDWiBeee("WIBEEE");//Colocamos un datos cualquiera para que acceda al flow
                    }

                    updateDirectDeviceFirmware();

                } else {
                    showErrorPermissions();
                }
            }
        });

        actualizar_firmware_action_Direct = (Button) view.findViewById(R.id.actualizar_firmware_action_Direct);
        actualizar_firmware_action_Direct.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                if (getPermissions()) {

                    // Second stage of a direct update, reached from the panel shown at STEP3. With
                    // shouldUseLocalIP true, STEP3 no longer pauses. validateWifiConnection
                    // decides whether to restart at STEP2 or resume at STEP5.
                    SingletonMirubee.getInstance().shouldUseLocalIP = true;

                    validateWifiConnection();

                } else {
                    showErrorPermissions();
                }
            }
        });

        update_title = (TextView) view.findViewById(R.id.actualizar_firmware_atencion);
        update_Instrucciones = (TextView) view.findViewById(R.id.actualizar_firmware_instrucciones);
        update_Instrucciones2 = (TextView) view.findViewById(R.id.actualizar_firmware_instrucciones2);
        direct_update = (LinearLayout) view.findViewById(R.id.direct_update);
        // Stays hidden until a STEP3 event in direct mode calls showUpdateStep2.
        direct_update.setVisibility(View.INVISIBLE);

        update_Instrucciones3 = (TextView) view.findViewById(R.id.actualizar_firmware_instrucciones3);

        String instruction3 = getString(R.string.actualizar_firmware_instrucciones3).replace("WIBEEE", "WIBEEE");
        // Lower-case occurrences are upper-cased so the instruction text always reads WIBEEE.
        instruction3 = instruction3.replace("wibeee", "WIBEEE");

        update_Instrucciones3.setText(instruction3);

        reconfigurar_medidor_fw_layout = (LinearLayout) view.findViewById(R.id.reconfigurar_medidor_fw_layout);
        // Shown only by showUpdateCorrect when a direct update ends without a usable saved Wi-Fi
        // configuration.
        reconfigurar_medidor_fw_layout.setVisibility(View.GONE);

        reconfigurarMedidor = (Button) view.findViewById(R.id.reconfigurar_medidor_fw);
        reconfigurarMedidor.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                reconfigurarWifiScreen();

            }
        });

        view.setOnKeyListener(new View.OnKeyListener() {
            @Override
            public boolean onKey(View v, int keyCode, KeyEvent event) {

                if (keyCode == KeyEvent.KEYCODE_BACK) {

                    // After success the back key navigates to the meter list. Otherwise it cancels
                    // any running update and closes the progress dialog. The key is consumed in
                    // both cases.
                    if (updatedCorrect) {

                        FragmentMedidores frg = FragmentMedidores.newInstance();
                        mListener.afegirFragment(frg);

                    } else {

                        cancelFirmwareUpdate();

                        if (loading != null) {
                            if (loading.isShowing()) {
                                loading.dismiss();
                                // The reference is cleared so the next update method builds a
                                // fresh dialog.
                                loading = null;
                            }
                        }

                    }

                    return true;
                }

                return false;
            }
        });

        // Reset every time the view is created, so a recreated screen starts in the
        // not-yet-updated state.
        updatedCorrect = false;

        return view;
    }

    private void showErrorPermissions() {
        new AlertDialog.Builder(getActivity())
                .setTitle("")
                .setMessage(getResources().getString(R.string.errorPermissionStorage))
                .setCancelable(true)
                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int whichButton) {
                    }
                }).show();
    }

    @Override
    public void onStart() {
        super.onStart();
        // Registration is tied to onStart and onStop, so progress events posted while the fragment
        // is stopped are not delivered here.
        EventBus.getDefault().register(this);
    }

    @Override
    public void onStop() {
        super.onStop();
        EventBus.getDefault().unregister(this);
    }

    private void updateDirectDeviceFirmware() {

        // The dialog is reused if it still exists. Code that dismisses it also sets it to null,
        // which forces a rebuild here.
        if (loading == null) {
            loading = new ProgressDialog(getActivity());
            loading.setCancelable(false);
            loading.setIndeterminate(true);
            loading.setMessage(getResources().getString(Step.STEP2.getTitle()));
        }

        loading.show();

        // The progress dialog is shown even when deviceToUpdate is null; the update itself only
        // starts when a device is set.
        if (SingletonMirubee.getInstance().deviceToUpdate != null) {

            // The device's current Wi-Fi settings are read from its IP before flashing. Only a
            // result of exactly three entries is kept; anything else leaves the empty list from
            // the click handler. STEP6 restores those three entries.
            ArrayList<String> wifiConfig = WifiConfigurationUtilities.getCurrentWifiConfiguration(SingletonMirubee.getInstance().deviceToUpdate.ip);

            if (wifiConfig != null && wifiConfig.size() == 3) {
                SingletonMirubee.getInstance().wifiConfiguration = wifiConfig;
            }

            startFirmwareUpdate(Step.STEP2);
        }
    }

    private void updateDeviceFirmware() {

        if (loading == null) {
            loading = new ProgressDialog(getActivity());
            loading.setCancelable(false);
            loading.setIndeterminate(true);
            loading.setMessage(getResources().getString(Step.STEP2.getTitle()));
        }

        loading.show();

        if (SingletonMirubee.getInstance().deviceToUpdate != null) {

            startFirmwareUpdate(Step.STEP2);
        }
    }

    public void startFirmwareUpdate(Step firstStep) {

        // One executor serves every start. Each execute call begins at the given Step, for example
        // STEP2 for a new run or STEP5 when a direct update resumes.
        if (firmwareUpdateExecutor == null) {
            firmwareUpdateExecutor = new FirmwareUpdateExecutorService();
        }

        firmwareUpdateExecutor.execute(firstStep, getActivity());
    }

    public void cancelFirmwareUpdate() {

        if (firmwareUpdateExecutor != null) {

            firmwareUpdateExecutor.cancel();
        }
    }

    /**
     * Reports false until an executor exists. After that it asks the executor whether a run is
     * active.
     */
    public boolean isRunningFirmwareUpdate() {

        if (firmwareUpdateExecutor != null) {

            return firmwareUpdateExecutor.isRunningFirmwareUpdate();
        }

        return false;
    }

    /**
     * Delivered on the main thread, so views and dialogs can be changed directly. Error events
     * always close the dialog and show the event's message. Successful events are routed by step:
     * STEP3 and STEP5 may pause a direct update, STEP6 finishes, and any other step just updates
     * the dialog text.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    public void onFirmwareUpdateEvent(FirmwareUpdateEvent event) {

        if (!event.isError()) {

            // STEP3 pauses only on the first direct pass, when shouldUseLocalIP is false. The run
            // is cancelled and the direct-update panel is revealed. Its button later restarts with
            // shouldUseLocalIP true, so the next STEP3 falls through to a normal progress update.
            if (event.getStep().equals(Step.STEP3) && SingletonMirubee.getInstance().isDirectUpdate && !SingletonMirubee.getInstance().shouldUseLocalIP) {

                if (loading != null) {
                    if (loading.isShowing()) {
                        loading.dismiss();
                        loading = null;
                    }
                }

                cancelFirmwareUpdate();
                showUpdateStep2();

            } else if (event.getStep().equals(Step.STEP6)) {

                if (SingletonMirubee.getInstance().wifiConfiguration != null && SingletonMirubee.getInstance().wifiConfiguration.size() == 3) {

                    // The stored three entries are passed as the first, second and fourth
                    // arguments. If the call returns false, the list is cleared, so
                    // showUpdateCorrect sees size zero and offers reconfiguration in direct mode.
                    if (!WifiConfigurationUtilities.setWifiConfiguration(SingletonMirubee.getInstance().wifiConfiguration.get(0), SingletonMirubee.getInstance().wifiConfiguration.get(1), "", SingletonMirubee.getInstance().wifiConfiguration.get(2), false)) {
                        SingletonMirubee.getInstance().wifiConfiguration.clear();
                    }

                }

                if (loading != null) {
                    if (loading.isShowing()) {
                        loading.dismiss();
                        loading = null;
                    }
                }

                showUpdateCorrect();

                // Cleared here so the next direct update pauses at STEP5 again.
                SingletonMirubee.getInstance().isSecondExecution = false;

            } else if (event.getStep().equals(Step.STEP5)) {

                // A direct update pauses at STEP5 only once. It sets isSecondExecution, cancels
                // the run and shows new instructions. When the user presses the direct button
                // again, validateWifiConnection sees the flag and resumes at STEP5, and this
                // branch then only updates the dialog text.
                if (SingletonMirubee.getInstance().isDirectUpdate && !SingletonMirubee.getInstance().isSecondExecution) {

                    if (loading != null) {
                        if (loading.isShowing()) {
                            loading.dismiss();
                            loading = null;
                        }
                    }

                    SingletonMirubee.getInstance().isSecondExecution = true;

                    cancelFirmwareUpdate();

                    String instruction4 = getString(R.string.actualizar_firmware_instrucciones4).replace("WIBEEE", "WIBEEE");
                    instruction4 = instruction4.replace("wibeee", "WIBEEE");
                    update_Instrucciones3.setText(instruction4);

                    String message = getString(R.string.actualizar_firmware_instrucciones4).replace("WIBEEE", "WIBEEE");
                    message = message.replace("wibeee", "WIBEEE");

                    new AlertDialog.Builder(getActivity())
                            .setTitle("")
                            .setMessage(message)
                            .setCancelable(true)
                            .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int whichButton) {
                                }
                            }).show();

                } else {

                    // If the dialog still exists but is hidden, it is shown again with the current
                    // step's title. If it was dismissed and set to null, nothing is shown.
                    if (loading != null) {
                        if (loading.isShowing()) {
                            loading.setMessage(getResources().getString(event.getStep().getTitle()));
                        } else if (loading != null) {
                            loading.setCancelable(false);
                            loading.setIndeterminate(true);
                            loading.setMessage(getResources().getString(event.getStep().getTitle()));
                            loading.show();
                        }
                    }
                }


            } else {

                if (loading != null) {
                    if (loading.isShowing()) {
                        loading.setMessage(getResources().getString(event.getStep().getTitle()));
                    } else if (loading != null) {
                        loading.setCancelable(false);
                        loading.setIndeterminate(true);
                        loading.setMessage(getResources().getString(event.getStep().getTitle()));
                        loading.show();
                    }
                }
            }

        } else {

            if (loading != null) {
                if (loading.isShowing()) {
                    loading.dismiss();
                    loading = null;
                }
            }

            new AlertDialog.Builder(getActivity())
                    .setTitle("")
                    .setMessage(event.getErrorMessage())
                    .setCancelable(true)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int whichButton) {
                        }
                    }).show();
        }
    }

    public void showUpdateCorrect() {

        update_title.setText(R.string.bien);
        update_title.setTextColor(getResources().getColor(R.color.verde_mirubee));

        update_Instrucciones.setText(R.string.ActualizacionCorrecta);

        actualizar.setVisibility(View.INVISIBLE);
        actualizar2.setVisibility(View.INVISIBLE);
        update_Instrucciones2.setVisibility(View.INVISIBLE);
        direct_update.setVisibility(View.INVISIBLE);

        // A direct update with no saved Wi-Fi settings left leaves the meter needing new settings,
        // so the reconfigure panel appears and updatedCorrect stays false. Every other case marks
        // success so the back key goes to the meter list.
        if (SingletonMirubee.getInstance().isDirectUpdate && SingletonMirubee.getInstance().wifiConfiguration.size() == 0) {

            reconfigurar_medidor_fw_layout.setVisibility(View.VISIBLE);
            update_Instrucciones.setText(R.string.actualizar_firmware_instrucciones5);

        } else {

            updatedCorrect = true;

        }
    }

    public void showUpdateStep2() {

        direct_update.setVisibility(View.VISIBLE);
    }

    /**
     * Does nothing when no SSID is reported. The update only proceeds while the phone is connected
     * to the meter's own Wi-Fi. Otherwise a non-cancelable instruction dialog is posted to the
     * main looper.
     */
    public void validateWifiConnection() {

        String SSID = Connectivity.getSSID(getActivity());

        if (SSID != null) {
            if (WifiConfigurationUtilities.getisConnectedWibee()) {

                // Before the STEP5 pause has happened, the whole run restarts from STEP2. After
                // it, the run resumes at STEP5. On that path the dialog is built but not shown
                // here; the next non-pausing progress event shows it.
                if (!SingletonMirubee.getInstance().isSecondExecution) {
                    SingletonMirubee.getInstance().isSecondExecution = false;
                    updateDeviceFirmware();
                } else {

                    if (loading == null) {
                        loading = new ProgressDialog(getActivity());
                        loading.setCancelable(false);
                        loading.setIndeterminate(true);
                        loading.setMessage(getResources().getString(Step.STEP5.getTitle()));
                    }

                    startFirmwareUpdate(Step.STEP5);
                }

            } else {
                new Handler(Looper.getMainLooper()).post(new Runnable() {
                    @Override
                    public void run() {
                        new android.app.AlertDialog.Builder(getActivity())
                                .setTitle(getResources().getString(R.string.txt_notConnected_Wibeee))
                                .setMessage(getResources().getString(R.string.txt_instuctions_wibeee).replace("WIBEEE", "WIBEEE").replace("wibeee", "WIBEEE"))
                                .setCancelable(false)
                                .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                    }
                                }).show();
                    }
                });

            }

        }
    }

    /**
     * Requires deviceToUpdate to be set. It becomes the selected device, and its meter_type_id
     * sets the device type configuration. That type decides which installation screen opens,
     * passing true to both and the device sid to FragmentInstalacion3.
     */
    public void reconfigurarWifiScreen() {
        SingletonMirubee.getInstance().currentDeviceSelected = SingletonMirubee.getInstance().deviceToUpdate;
        SingletonMirubee.getInstance().setDeviceTypeConfiguration(SingletonMirubee.getInstance().getDeviceTypeById(SingletonMirubee.getInstance().deviceToUpdate.meter_type_id));

        if (SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice()) {
            FragmentInstalacion1b frg = FragmentInstalacion1b.newInstance(true);
            mListener.afegirFragment(frg);
        } else {
            FragmentInstalacion3 frg = FragmentInstalacion3.newInstance(SingletonMirubee.getInstance().deviceToUpdate.sid, true);
            mListener.afegirFragment(frg);
        }
    }

}
