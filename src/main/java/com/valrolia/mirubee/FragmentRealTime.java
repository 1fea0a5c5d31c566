/*
 * Shows live readings for either the group selected in the singleton or one device channel, as a
 * gauge, a line chart and a number whose meaning the user cycles by tapping. Factory methods store
 * the mode and, in device mode, the device and channel as arguments, and onCreate reads them back.
 * onResume starts a 3000 ms Timer; while startPolling has enabled it, each tick runs UpdateData,
 * which fetches a measure off the UI thread and then updates the views. The fields IsVisible,
 * _lastMeasure, _currentWatts and valueshowed are shared between the polling task and the tap
 * handler, and onPause cancels the timer. A separate worker thread checks firmware data and
 * reveals a header that opens the firmware update screen.
 */
package com.valrolia.mirubee;

import android.os.AsyncTask;
import android.os.Bundle;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.DeviceController;
import com.valrolia.controller.GroupController;
import com.valrolia.controller.UserController;
import com.valrolia.model.Channel;
import com.valrolia.model.Device;
import com.valrolia.model.Group;
import com.valrolia.model.LastMeasure;
import com.valrolia.model.PowerBuilding;

import java.util.Timer;
import java.util.TimerTask;

public class FragmentRealTime extends NewMainFragment {

    /**
     * Set only in device mode; in group mode both device and channel stay null.
     */
    private Device device;
    private Channel channel;
    /**
     * True when built by newInstanceByGroup; it also decides whether the gauge's direction flag
     * comes from the measure or from the channel.
     */
    private boolean group;

    private TextView power_info;
    private TextView equivaldria_info;
    private TextView watts;
    private RealTimeView drawable_RealTime;
    private RealTimeLineView drawable_RealTimeLine;
    private LinearLayout frame_cabecera;

    /**
     * A fresh Timer is made in every onResume because onPause cancels the old one, and a cancelled
     * Timer cannot be scheduled again.
     */
    private Timer timer;
    /**
     * The last signed power drawn on the gauge; it is null until the first measure, which forces
     * that first redraw.
     */
    private Float vAnterior;
    /**
     * Signed power of the latest measure; the code treats -999 as a disconnected meter.
     */
    private Float _currentWatts;
    private LastMeasure _lastMeasure;
    private Float _euros;
    /**
     * True between onResume and onPause; UpdateData checks it both before fetching and before
     * touching views, so results that arrive after a pause are dropped.
     */
    private boolean IsVisible;
    /**
     * Which reading the big number shows: 0 power, 1 cost, 2 volts, 3 amperes. It starts at 0 by
     * Java default.
     */
    private int valueshowed;
    /**
     * Timer ticks do nothing until a caller invokes startPolling.
     */
    private boolean doPolling = false;

    public FragmentRealTime() {
    }

    /**
     * Group mode stores no device or channel; measures come from the singleton's selected group.
     */
    public static FragmentRealTime newInstanceByGroup() {
        FragmentRealTime fragment = new FragmentRealTime();
        Bundle args = new Bundle();
        args.putBoolean("group",true);
        fragment.setArguments(args);
        return fragment;
    }


    /**
     * Device and channel are stored as Parcelables in the arguments, so they survive recreation of
     * the fragment.
     */
    public static FragmentRealTime newInstance(Device dispositiu, Channel canal) {
        FragmentRealTime fragment = new FragmentRealTime();
        Bundle args = new Bundle();

        args.putBoolean("group", false);
        args.putParcelable("device", dispositiu);
        args.putParcelable("channel", canal);

        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Without arguments, group stays false and device and channel stay null.
        if (getArguments() != null) {
            group = getArguments().getBoolean("group");
            if (!group) {
                device = getArguments().getParcelable("device");
                channel = getArguments().getParcelable("channel");

            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Real_time");
        // When a group is selected, a worker thread requests its maximum power; both callbacks are
        // empty, so this fragment uses nothing from the reply.
        final Group group_aux = SingletonMirubee.getInstance().getGroupSelected();
        if (group_aux!=null) {
            final String ID_group = group_aux.getGroupID_String();
            new Thread(new Runnable() {
                @Override
                public void run() {
                    GroupController.getMaxPowerForGroup(ID_group, new GroupController.IResposta_getMaxPowerForGroup() {
                        @Override
                        public void onSuccess_BC() {

                        }

                        @Override
                        public void onFailure_BC(ResponseServices message) {

                        }
                    });
                }
            }).start();
        }

        View view = inflater.inflate(R.layout.fragment_real_time, container, false);
        frame_cabecera = (LinearLayout) view.findViewById(R.id.frame_cabecera);
        // Hidden until refreshFWstatus finds firmware data for the device.
        frame_cabecera.setVisibility(View.INVISIBLE);

        frame_cabecera.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // UpdateFirmware.newInstance takes no arguments, so the device is handed over
                // through the singleton's deviceToUpdate field.
                SingletonMirubee.getInstance().deviceToUpdate = device;
                UpdateFirmware fragment = UpdateFirmware.newInstance();
                // mListener is inherited; the null check skips navigation when no listener is
                // attached.
                if (mListener != null)
                    mListener.afegirFragment(fragment);

            }
        });

        power_info = (TextView)view.findViewById(R.id.power_info);
        equivaldria_info = (TextView)view.findViewById(R.id.equivaldria_info);
        watts = (TextView)view.findViewById(R.id.watts);
        drawable_RealTime = (RealTimeView)view.findViewById(R.id.drawable_RealTime);
        drawable_RealTimeLine = (RealTimeLineView)view.findViewById(R.id.drawable_RealTimeLine);

        power_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTypeScreenShowen();
            }
        });
        watts.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeTypeScreenShowen();
            }
        });
        // Value and unit stay hidden until onPostExecute receives a measure that is not -999.
        power_info.setVisibility(View.INVISIBLE);
        watts.setVisibility(View.INVISIBLE);

        refreshFWstatus();
        return view;
    }

    /**
     * Cycles 0→1→2→3→0 on a tap on the number or the unit, then redraws at once from the cached
     * _lastMeasure instead of waiting for the next poll.
     */
    private void changeTypeScreenShowen() {
        switch (valueshowed){
            case 0: //Power
                valueshowed = 1; //Cost
                refreshScreenForNotPotentialScreen();
                break;
            case 1: //Cost
                valueshowed = 2; //Volts
                refreshScreenForNotPotentialScreen();
                break;
            case 2: //Volts
                valueshowed = 3; //Amperes
                refreshScreenForNotPotentialScreen();
                break;
            case 3: //Amperes
                valueshowed = 0; //Power
                refreshScreenForNotPotentialScreen();
                break;
        }
    }

    /**
     * Writes the number, unit and warning text from the fields cached by the last poll, chosen by
     * valueshowed.
     */
    private void refreshScreenForNotPotentialScreen() {
        // May be null; then the cost case shows voltage instead, and the amperes case also shows
        // voltage.
        PowerBuilding powerbuilding_selected = SingletonMirubee.getInstance().buildingMaxTariff;
        String text = "",txtLimitWarning="";
        switch (this.valueshowed){
            case 0: //Power
                watts.setText(getString(R.string.watts));
                if (IsVisible && _currentWatts != null && _currentWatts != -999) { //-999 es quan el medidor esta desconectat.
                    equivaldria_info.setTextAppearance(getActivity().getApplicationContext(), R.style.real_time_good);
                    Float aux = _currentWatts;
                    if (aux<=10)
                        aux = Utils.myRound(aux, 0);
                    else if (aux<=100)
                        aux = Utils.myRound(aux, 0);
                    else
                        aux = Utils.myRound(aux, 0);

                    // Prints whole watts, e.g. 1234.6 becomes "1235".
                    power_info.setText(String.format("%.0f",aux));
                    equivaldria_info.setText("");
                }
                else if (IsVisible && (_currentWatts==null || _currentWatts==(-999))) {
                    //medidor desconectado
                    medidor_desconectado(true);
                }
                break;
            case 1: //Cost per hour, or voltage without a tariff
                Float value = 0f;
                int decimals = 2;
                if (_lastMeasure!=null) {
                    float power = _lastMeasure.power;
                    float maxTariff = 0;
                    if (powerbuilding_selected != null) {
                        // A limit of 0 means the base cost always applies; e.g. with limit 3300,
                        // 2000 W uses cost and 4000 W uses costOverLimit.
                        if (power<=powerbuilding_selected.powerLimit || powerbuilding_selected.powerLimit == 0)
                            maxTariff = powerbuilding_selected.cost;
                        else
                            maxTariff = powerbuilding_selected.costOverLimit;

                        // Converts watts to kilowatts and multiplies by the tariff; e.g. 2000 W at
                        // tariff 0.15 gives 2 × 0.15 = 0.3, shown with the "/h" unit.
                        value = power * maxTariff / 1000;
                        // Uses the user's currency when it is non-null and non-empty; otherwise it
                        // falls back to the euro sign.
                        text = SingletonMirubee.getInstance().getUserCurrency()!=null &&
                                !SingletonMirubee.getInstance().getUserCurrency().equals("") ?
                                SingletonMirubee.getInstance().getUserCurrency()+"/h" : "\u20AC/h";
                        decimals=2;
                    } else {
                        text = "V";
                        value = _lastMeasure.voltage;
                    }
                    // decimals is 2 on both branches, so the voltage fallback is also shown with
                    // two decimals.
                    value = Utils.myRound(value,decimals);

                    power_info.setText(value.toString());
                    power_info.setVisibility(View.VISIBLE);
                    watts.setText(text);
                    equivaldria_info.setText(txtLimitWarning);
                    equivaldria_info.setGravity(Gravity.CENTER);
                }
                break;
            case 2: //Voltage
                value = 0f;
                decimals = 1;
                if (_lastMeasure!=null) {
                    text = "V";
                    value = _lastMeasure.voltage;
                    decimals = 1;
                    value = Utils.myRound(value,decimals);

                    power_info.setText(value.toString());
                    power_info.setVisibility(View.VISIBLE);
                    watts.setText(text);
                    equivaldria_info.setText(txtLimitWarning);
                    equivaldria_info.setGravity(Gravity.CENTER);
                }
                break;
            case 3: //Amperes
                value = 0f;
                decimals = 2;
                if (_lastMeasure!=null) {
                    text = "A";
                    value = _lastMeasure.intensity;
                    decimals = 2;
                    if (powerbuilding_selected!=null) {
                        // The warning is set only when the limit is positive, the message is
                        // non-empty and the measured power exceeds the limit.
                        if (_lastMeasure.power > powerbuilding_selected.powerLimit && powerbuilding_selected.powerLimitMessage!=null && powerbuilding_selected.powerLimitMessage.length()>0 && powerbuilding_selected.powerLimit>0) {
                            txtLimitWarning = powerbuilding_selected.powerLimitMessage;
                        }
                    } else {
                        text = "V";
                        value = _lastMeasure.voltage;
                    }
                    value = Utils.myRound(value,decimals);

                    power_info.setText(value.toString());
                    power_info.setVisibility(View.VISIBLE);
                    watts.setText(text);
                    equivaldria_info.setText(txtLimitWarning);
                    equivaldria_info.setGravity(Gravity.CENTER);
                }
                break;
        }
        // Repeats the limit check after the switch, so the warning replaces whatever text the
        // chosen case wrote, including the empty text from the power case.
        if (powerbuilding_selected != null) {
            if (_lastMeasure.power > powerbuilding_selected.powerLimit && powerbuilding_selected.powerLimitMessage != null && powerbuilding_selected.powerLimitMessage.length()>0 && powerbuilding_selected.powerLimit>0) {
                txtLimitWarning = powerbuilding_selected.powerLimitMessage;
                equivaldria_info.setText(txtLimitWarning);
                equivaldria_info.setGravity(Gravity.CENTER);
            }
        }
    }

    /**
     * With true, shows the disconnected message in the bad style; with false, hides the message.
     * Both paths hide the number, unit and line chart, and leave the gauge as drawn.
     */
    private void medidor_desconectado(boolean isVisible) {
        //-999 es quan el medidor esta desconectat.
        if (isVisible) {
            equivaldria_info.setVisibility(View.VISIBLE);
            equivaldria_info.setText(getString(R.string.mirubee_desconectado));
            equivaldria_info.setTextAppearance(getActivity().getApplicationContext(), R.style.real_time_bad);
        }
        else {
            equivaldria_info.setTextAppearance(getActivity().getApplicationContext(), R.style.real_time_bad);
            equivaldria_info.setVisibility(View.INVISIBLE);
        }
        power_info.setVisibility(View.INVISIBLE);
        watts.setVisibility(View.INVISIBLE);
        drawable_RealTimeLine.setVisibility(View.INVISIBLE);
    }

    /**
     * Runs only for devices flagged is_mandatory. It shows the header when both fw and last_fw_url
     * are non-null, non-empty and not the literal "null".
     */
    public void refreshFWstatus() {
        if (device!=null && device.is_mandatory) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    DeviceController.getDeviceInfo(device, new DeviceController.IResposta_Device() {
                        @Override
                        public void onSuccess(final Device d) {
                            if (d.fw!=null && !d.fw.equals("") && !d.fw.equals("null") &&
                                            d.last_fw_url!=null && !d.last_fw_url.equals("") && !d.last_fw_url.equals("null")
                                    ) {
                                Utils.Escriure("refreshFWstatus: d.fw: " + d.fw + " d.last_fw_url: " + d.last_fw_url);
                                // The request runs on a worker thread, so the view change is
                                // posted to the UI thread, unless the fragment left its activity.
                                if (getActivity() == null) return;
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        frame_cabecera.setVisibility(View.VISIBLE);
                                    }
                                });
                            }
                        }
                        @Override
                        public void onFailure(ResponseServices responseService) {
                            Utils.Escriure("Error.");
                        }
                    });
                }
            }).start();
        }
    }

    /**
     * Reports Fragment.isVisible(), which is separate from the IsVisible field that the polling
     * logic uses.
     */
    public boolean IsFragmentVisible(){
        return this.isVisible();
    }

    public void onResume() {
        super.onResume();
        IsVisible = true;
        // The first tick runs immediately, then one every 3000 ms, all on the Timer's own thread.
        timer = new Timer();

        timer.scheduleAtFixedRate(
                new TimerTask() {
                    public void run() {
                        // Each tick builds a new UpdateData because an AsyncTask instance can be
                        // executed only once.
                        if (doPolling)
                            new UpdateData().execute();
                    }
                },
                0,
                3000
        );
    }

    public void startPolling() {
        doPolling = true;
    }

    public void stopPolling() {
        doPolling = false;
    }

    @Override
    public void onPause() {
        // Tasks already started still reach onPostExecute, where the cleared IsVisible makes them
        // skip the view updates.
        timer.cancel();
        IsVisible = false;
        super.onPause();
    }

    private class UpdateData extends AsyncTask<Void, Integer, Void> {
        //Fetches the latest measure of the selected group or channel
        private ResponseServices response;
        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }
        @Override
        protected Void doInBackground(Void... arg0) {

            // Fetches only while visible, and first loads the country list when it is missing or
            // empty.
            if (IsVisible) {
                if (SingletonMirubee.getInstance().getCountryList() == null || SingletonMirubee.getInstance().getCountryList().size() == 0) {
                    UserController.getCountries();
                }
                Group groupSelected = SingletonMirubee.getInstance().getGroupSelected();

                // A selected group takes precedence over this fragment's device and channel; in
                // device mode the response stays null unless building, device and channel ids are
                // all non-null.
                if (groupSelected != null) {
                    response = GroupController.getMeasure(groupSelected);
                } else {
                    if (device.id != null && device.building_id != null && channel.channel_id != null)
                        response = DeviceController.getDeviceChannelMeasure(device.building_id, device.id, channel.channel_id);
                }
            } else
                response = null;

            return null;
        }
        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // onPostExecute runs on the UI thread, so views can be changed directly here.
            if (IsVisible && response!=null) { //Encara en el punt de vista
                if (response.responseOK()) {

                    if (response.getResponseMessage()!=null) {//OK: Tenim dades del dispositiu
                        LastMeasure lastMeasure = new LastMeasure();
                        lastMeasure.setLastMeasureJSON(response.getResponseMessage());
                        _lastMeasure = lastMeasure;

                        //Obtenim dades de potencia:Watts
                        float signedPower = lastMeasure.power * lastMeasure.direction;
                        //Actualization de valors
                        if (vAnterior==null) { //First time
                            // signedPower is power times direction, e.g. 500 × -1 = -500. The
                            // first measure always redraws the gauge, with -999 drawn as 0; the
                            // direction flag comes from the measure in group mode and from the
                            // channel otherwise.
                            drawable_RealTime.setValor(((signedPower==-999)?0:signedPower), ((group==true) ? lastMeasure.direction == -1 : channel.direction));
                            drawable_RealTime.invalidate();
                        } else if (vAnterior.floatValue() != signedPower) {
                            drawable_RealTime.setValor(((signedPower==-999)?0:signedPower), ((group==true) ? lastMeasure.direction == -1 : channel.direction));
                            drawable_RealTime.invalidate();
                        }

                        //Actualitzem potencia:Watts
                        drawable_RealTimeLine.setValor(signedPower);

                        // Both fields are updated before the -999 check, so a disconnected reading
                        // is cached too and the power view then shows the disconnected message.
                        vAnterior = signedPower;
                        _currentWatts = signedPower;

                        //-999 es quan el medidor esta desconectat.
                        if (_currentWatts == -999) {
                            medidor_desconectado(true);
                        }
                        else {
                            power_info.setVisibility(View.VISIBLE);
                            watts.setVisibility(View.VISIBLE);
                            drawable_RealTimeLine.setVisibility(View.VISIBLE);
                            equivaldria_info.setVisibility(View.VISIBLE);
                            equivaldria_info.setTextAppearance(getActivity().getApplicationContext(), R.style.real_time_good);
                            equivaldria_info.setGravity(Gravity.CENTER);

                            refreshScreenForNotPotentialScreen();
                        }
                    }
                    else { //The response carries no data.
                        // A successful response with no message hides the value views without
                        // showing the disconnected text.
                        medidor_desconectado(false);
                    }
                } else {
                    medidor_desconectado(false);
                }
            } else {
                // The response is null when the fetch ran while the fragment was hidden or device
                // ids were missing; the views are hidden only if the fragment is visible now.
                if (IsVisible && response==null)
                    medidor_desconectado(false);
            }
        }
    }
}
