/*
 * Shows live solar flows for the selected building: panel output, grid exchange and household
 * consumption. After onResume a Timer fires every 3000 ms, starting immediately, and while polling
 * is enabled it launches an UpdateData task that fetches the building's last solar measure in the
 * background. On the UI thread the response is split into "main", "solar" and "total_consumption"
 * readings, which choose the direction of two flow animations and fill three wattage labels. A
 * fetch needs both doPolling, set by startPolling, and IsVisible, set by the lifecycle methods;
 * onPause and onDestroyView cancel the timer.
 */
package com.valrolia.mirubee;

import android.graphics.drawable.AnimationDrawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.DeviceController;
import com.valrolia.model.Building;
import com.valrolia.model.Channel;
import com.valrolia.model.Device;
import com.valrolia.model.LastMeasureSolar;

import java.util.Timer;
import java.util.TimerTask;

@SuppressWarnings("ALL")
public class FragmentRealTimeSolar extends NewMainFragment {

    private Timer timer;
    /**
     * False by default, so timer ticks do nothing until startPolling is called.
     */
    private boolean doPolling = false;
    private TextView power_info_panel;
    private TextView power_info_red;
    private TextView power_info_casa;
    private TextView watts;
    private TextView equivaldria_info;
    /**
     * Set in onResume and cleared in onPause and onDestroyView; UpdateData checks it both before
     * fetching and before touching views, so a task finishing after a pause changes nothing.
     */
    private boolean IsVisible;
    private RealTimeView drawable_RealTime;
    private RealTimeLineView drawable_RealTimeLine;
    private ImageView leftImage;
    private ImageView rightImage;
    private AnimationDrawable leftAnim;
    private AnimationDrawable rightAnim;

    private LastMeasureSolar _totalConsumption;
    private LastMeasureSolar _main;
    private LastMeasureSolar _solar;
    /**
     * Main power from the latest update, stored after each successful refresh.
     */
    private Float vAnterior;
    private int valueshowed;
    private boolean group;
    private Device device;
    private Channel channel;
    private Building building;

    /**
     * Only the group flag is stored; device and channel are left unset for this case.
     */
    public static FragmentRealTimeSolar newInstanceByGroup() {
        FragmentRealTimeSolar fragment = new FragmentRealTimeSolar();
        Bundle args = new Bundle();
        args.putBoolean("group", true);
        fragment.setArguments(args);
        return fragment;
    }

    public static FragmentRealTimeSolar newInstance(Device device, Channel channel) {
        FragmentRealTimeSolar fragment = new FragmentRealTimeSolar();
        Bundle args = new Bundle();
        args.putBoolean("group", false);
        args.putParcelable("device", device);
        args.putParcelable("channel", channel);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.group = getArguments().getBoolean("group");
            if (!group) {
                this.device = getArguments().getParcelable("device");
                this.channel = getArguments().getParcelable("channel");
            }
        }
        // The building is resolved once here; every poll uses its id.
        this.building = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
    }

    @Override

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        MirubeeApplication mirubeeApplication = (MirubeeApplication) getActivity().getApplication();
        mirubeeApplication.sendTracker("Real_time_solar");
        SingletonMirubee.getInstance().getGroupSelected();
        View view = inflater.inflate(R.layout.fragment_real_time_solar, container, false);


        RelativeLayout id_vista = (RelativeLayout) view.findViewById(R.id.container_principal);
        // The container gets a newly generated id, kept in the inherited iContainerPrincipalID,
        // replacing the id from the layout.
        iContainerPrincipalID = Utils.getNextIdVista();
        id_vista.setId(iContainerPrincipalID);

        power_info_panel = (TextView) view.findViewById(R.id.power_info_panel);
        power_info_red = (TextView) view.findViewById(R.id.power_info_red);
        power_info_casa = (TextView) view.findViewById(R.id.power_info_casa);
        watts = (TextView) view.findViewById(R.id.watts);
        drawable_RealTime = (RealTimeView) view.findViewById(R.id.drawable_RealTime);
        drawable_RealTimeLine = (RealTimeLineView) view.findViewById(R.id.drawable_RealTimeLine);
        leftImage = (ImageView) view.findViewById(R.id.left_image);
        rightImage = (ImageView) view.findViewById(R.id.right_image);


        return view;
    }

    /**
     * Uses Fragment.isVisible(), not the IsVisible flag kept by the lifecycle methods.
     */
    public boolean IsFragmentVisible() {
        return isVisible();
    }

    @Override
    public void onResume() {
        super.onResume();
        IsVisible = true;
        // Poll for updates every three seconds
        timer = new Timer();
        // A new Timer is created on every resume because a cancelled Timer cannot be scheduled
        // again.
        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                if (doPolling) {
                    new UpdateData().execute();
                }
            }
        }, 0, 3000);
    }

    public void startPolling() {
        doPolling = true;
    }

    public void stopPolling() {
        doPolling = false;
    }

    @Override
    public void onPause() {
        // Cancelling stops further ticks, but a task already running still completes, which is why
        // IsVisible is cleared as well.
        timer.cancel();
        IsVisible = false;
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        timer.cancel();
        IsVisible = false;
        super.onDestroyView();
    }

    private class UpdateData extends AsyncTask<Void, Integer, Void> {
        private ResponseServices response;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            // Skips the network call when the screen is no longer shown; onPostExecute then sees a
            // null response and does nothing.
            if (IsVisible)
                response = DeviceController.getSolarLastMeasure(building.getId());
            else
                response = null;
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);

            // Views are updated only for a successful response that carries a message; any other
            // result leaves the previous values on screen.
            if (IsVisible && response != null) {
                if (response.responseOK() && response.getResponseMessage() != null) {
                    LastMeasureSolar main = new LastMeasureSolar();
                    main.setLastMeasureJSON(response.getResponseMessage().optJSONObject("main"));
                    _main = main;
                    LastMeasureSolar solar = new LastMeasureSolar();
                    solar.setLastMeasureJSON(response.getResponseMessage().optJSONObject("solar"));
                    _solar = solar;
                    LastMeasureSolar total = new LastMeasureSolar();
                    total.setLastMeasureJSON(response.getResponseMessage().optJSONObject("total_consumption"));
                    _totalConsumption = total;

                    float vAnterior = _main.power;
                    // The sign of each power picks the flow direction. Example: main power -250
                    // selects casa_red_anim, and because it is non-zero the right animation
                    // starts.
                    if (_solar.power < 0){
                        leftImage.setBackgroundResource(R.drawable.casa_solar_anim);
                    } else {
                        leftImage.setBackgroundResource(R.drawable.solar_casa_anim);
                    }
                    if (_main.power < 0){
                        rightImage.setBackgroundResource(R.drawable.casa_red_anim);
                    }else {
                        rightImage.setBackgroundResource(R.drawable.red_casa_anim);
                    }

                    // The backgrounds just set are AnimationDrawables; both are stopped first so a
                    // zero power leaves its animation still.
                    leftAnim = (AnimationDrawable) leftImage.getBackground();
                    rightAnim = (AnimationDrawable) rightImage.getBackground();

                    leftAnim.stop();
                    rightAnim.stop();
                    if(_solar.power != 0){
                        leftAnim.start();
                    }
                    if(_main.power != 0) {
                        rightAnim.start();
                    }

                    // The local vAnterior shadows the field, so it is copied into the field
                    // explicitly here.
                    FragmentRealTimeSolar.this.vAnterior = vAnterior;

                    // Each power is rounded to whole watts and formatted with no decimals plus "
                    // W", for example 1234.6 gives "1235 W".
                    Float solarPower = Utils.myRound(_solar.power,0);
                    power_info_panel.setText(String.format("%.0f",solarPower) + " W");

                    Float red = Utils.myRound(_main.power,0);
                    power_info_red.setText(String.format("%.0f",red) + " W");

                    Float casa = Utils.myRound(_totalConsumption.power,0);
                    power_info_casa.setText(String.format("%.0f",casa) + " W");

                }
            } else {
                if (IsVisible && response != null) {

                }
            }
        }
    }

}
