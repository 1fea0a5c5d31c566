/*
 * Builds an ordered list of real-time screens for the selected building and shows them in a
 * ViewPager, with arrow buttons, one indicator dot per screen, and a header describing the current
 * screen. onCreate fills the list `pantalles`: an optional solar placeholder first, then for each
 * meter its main channel followed by its remaining channels. The list is built only when the
 * fragment has arguments, which newInstance always supplies, and onCreateView depends on it to
 * size the dots, the arrows and the adapter. onCreateView also starts background requests for
 * maximum power and, for a building, for unanswered questions, which can switch the host activity
 * to the questions screen.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.os.Bundle;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.BuildingController;
import com.valrolia.controller.GroupController;
import com.valrolia.controller.QuestionsController;
import com.valrolia.model.Building;
import com.valrolia.model.Channel;
import com.valrolia.model.Device;
import com.valrolia.model.Group;
import com.valrolia.model.Question;

import java.util.ArrayList;

public class FragmentRealTimePager extends NewMainFragment {


    /**
     * Ordered screens; index i is pager position i and dot punts_view[i], so the order set in
     * onCreate decides what each page shows.
     */
    private ArrayList<MRealTime> pantalles;
    private ViewPager pager;
    private FrameLayout[] punts_view;
    /**
     * Index of the dot currently drawn as on, so the page listener knows which dot to switch off.
     */
    private int actual_page;
    private TextView tittle;
    private TextView tittle2;
    private TextView channel;
    /**
     * True when index 0 is the solar placeholder, whose device and channel are null; escriureTop
     * checks it before touching either.
     */
    private boolean isSolar;

    public static FragmentRealTimePager newInstance(){
        FragmentRealTimePager fragment = new FragmentRealTimePager();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public FragmentRealTimePager() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            pantalles = new ArrayList<MRealTime>();
            Building building = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
            if (building != null){
                // The flag is a string compared to "true"; the placeholder is added before any
                // meter so the solar screen is always page 0.
                if(building.getIsSolar().equals("true")) {
                    isSolar = true;
                    MRealTime mRealtime = new MRealTime(null,null);
                    pantalles.add(mRealtime);
                }
                // Example: a meter with channels 1, 2, 3 and main channel 2 yields pages for 2, 1,
                // 3; with no main channel it yields 1, 2, 3 in list order.
                for (Device device : building.meters) {
                    Channel main_channel = device.getMainChannel(); //PODRIA SER NULL
                    if (main_channel != null){
                        MRealTime mRealtime = new MRealTime(device,main_channel);
                        pantalles.add(mRealtime);
                    }
                    for (Channel channel : device.channels) {
                        if (main_channel == null){
                            MRealTime mRealtime = new MRealTime(device,channel);
                            pantalles.add(mRealtime);
                        }else {
                            // The main channel is skipped here because it was already added ahead
                            // of the others.
                            if (main_channel.channel_id != channel.channel_id) {
                                MRealTime mRealtime = new MRealTime(device,channel);
                                pantalles.add(mRealtime);
                            }
                        }
                    }
                }
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.real_time_pager, container, false);


        final ImageView fletxa_left = (ImageView) view.findViewById(R.id.fletxa_left);
        final ImageView fletxa_right = (ImageView) view.findViewById(R.id.fletxa_right);

        String language = getResources().getString(R.string.settings_language);

        // In Arabic the left arrow is pinned to the parent's left edge.
        if (language.equalsIgnoreCase("ar")) {
            RelativeLayout.LayoutParams rl = (RelativeLayout.LayoutParams) fletxa_left.getLayoutParams();
            rl.addRule(RelativeLayout.ALIGN_PARENT_LEFT,RelativeLayout.TRUE);
        }

        fletxa_left.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Arrows are clamped to the range 0 to pantalles.size() - 1, so a tap at either
                // end does nothing.
                if (pager.getCurrentItem() > 0) {
                    pager.setCurrentItem(pager.getCurrentItem() - 1);
                }
            }
        });

        fletxa_right.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pager.getCurrentItem() < pantalles.size() - 1){
                    pager.setCurrentItem(pager.getCurrentItem() + 1);
                }
            }
        });

        tittle = (TextView) view.findViewById(R.id.tittle);
        tittle2 = (TextView) view.findViewById(R.id.tittle2);
        channel = (TextView) view.findViewById(R.id.channel);

        LinearLayout ln_container = (LinearLayout) ((RelativeLayout)view.findViewById(R.id.lyt_punts)).findViewById(R.id.ln_container);
        // One dot per screen; the first is switched on and actual_page reset so it matches the
        // pager's initial page 0.
        punts_view = new FrameLayout[pantalles.size()];
        for (int z = 0; z < pantalles.size() ; z++){
            // Inflated without a parent and then added, so the dots appear in page order inside
            // ln_container.
            FrameLayout punt = (FrameLayout) inflater.inflate(R.layout.punt_view_pager, null, false);
            ln_container.addView(punt);
            punts_view[z] = punt;
            if(z == 0){
                actual_page = 0;
                puntON(punt);
            }
        }

        pager = (ViewPager) view.findViewById(R.id.view_pager_medidor);
        // Sets the listener that syncs header, arrows and dots; the adapter listener added further
        // down is registered alongside it, so both get every event.
        pager.setOnPageChangeListener(new ViewPager.OnPageChangeListener(){
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {

            }

            public void onPageSelected(int position) {
                escriureTop(position);

                // The left arrow hides on the first page and the right arrow on the last; with a
                // single page both stay hidden.
                if (position == 0) {
                    fletxa_left.setVisibility(View.INVISIBLE);
                }else {
                    fletxa_left.setVisibility(View.VISIBLE);
                }

                if (position == pantalles.size()-1) {
                    fletxa_right.setVisibility(View.INVISIBLE);
                }else {
                    fletxa_right.setVisibility(View.VISIBLE);
                }

                // The old dot is switched off before actual_page is overwritten; reversing these
                // steps would leave two dots on.
                FrameLayout punt = punts_view[actual_page];
                puntOFF(punt);
                actual_page = position;
                punt = punts_view[actual_page];
                puntON(punt);
            }
            public void onPageScrollStateChanged(int state){}
        });

        // A selected group takes precedence; the building branch, including the questions request,
        // runs only when no group is selected.
        final Group group = SingletonMirubee.getInstance().getGroupSelected();
        final Building building = SingletonMirubee.getInstance().getBuildingSelected(getActivity());

        if (group != null) {
            //Container get maxPower ********************************************************************************************************
            final String ID_group = group.getGroupID_String();
            // The request runs on its own thread and both callbacks are empty, so the screen does
            // not wait for or use its result.
            new Thread(new Runnable() {
                public void run() {
                    GroupController.getMaxPowerForGroup(ID_group, new GroupController.IResposta_getMaxPowerForGroup() {
                        @Override
                        public void onSuccess_BC() {

                        }

                        @Override
                        public void onFailure_BC(ResponseServices response) {

                        }
                    });
                }
            }).start();
            //Container get maxPower ********************************************************************************************************
        }else if(building != null){
            final String ID_building = building.getBuildingID_String();
            new Thread(new Runnable() {
                public void run() {
                    BuildingController.getMaxPowerForBuilding(ID_building, new BuildingController.IResposta_getMaxPowerForBuilding() {
                        @Override
                        public void onSuccess_BC() {

                        }

                        @Override
                        public void onFailure_BC(ResponseServices response) {

                        }
                    });
                }
            }).start();
            new Thread(new Runnable() {
                public void run() {
                    // Cleared before the request so the shared field only holds questions returned
                    // by this request.
                    SingletonMirubee.getInstance().QuestionNotAnswered = null;
                    QuestionsController.getBuildingQuestionNotAnswered(ID_building, new QuestionsController.IResposta_getBuildingQuestionNotAnswered() {
                        @Override
                        public void onSuccess(final ArrayList<Question> questions) {
                            // Skipped once the fragment has left its activity.
                            if (questions != null && questions.size()>0 && getActivity() != null) {
                                // The list is stored and navigation done on the UI thread; the
                                // activity is fetched again inside because the fragment may have
                                // detached by then.
                                getActivity().runOnUiThread(new Runnable() {
                                    @Override
                                    public void run() {
                                        SingletonMirubee.getInstance().QuestionNotAnswered = questions;
                                        Activity activity = getActivity();
                                        if (activity instanceof New_Activity) {
                                            ((New_Activity) activity).onNavigationDrawerItemSelected(New_Activity.PREGUNTAS);
                                        }
                                    }
                                });
                            }
                        }

                        @Override
                        public void onFailure(ResponseServices response) {

                        }
                    });
                }
            }).start();
        }


        final CustomAdapterViewPager_RealTime viewPagerAdapter;
        // The adapter's solar flag uses the same test as isSolar, so the adapter and escriureTop
        // agree that page 0 is the solar screen.
        viewPagerAdapter = new CustomAdapterViewPager_RealTime(getActivity(), getChildFragmentManager(), (building != null && building.getIsSolar().equals("true") ? true : false));
        viewPagerAdapter.addAll(pantalles);
        pager.setAdapter(viewPagerAdapter);
        pager.addOnPageChangeListener(new ViewPager.OnPageChangeListener() {
            @Override
            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                // Called on every scroll frame with the current item rather than the scrolled
                // position, so the adapter keeps hearing the settled page while a swipe is in
                // progress.
                viewPagerAdapter.onItemSelected(pager.getCurrentItem());
            }

            @Override
            public void onPageSelected(int position) {

            }

            @Override
            public void onPageScrollStateChanged(int state) {

            }

        });

        // onPageSelected does not fire for the initial page, so arrows are set here for page 0;
        // the right arrow hides when there are no further pages.
        fletxa_left.setVisibility(View.INVISIBLE);
        if (pantalles.size()<=1)
            fletxa_right.setVisibility(View.INVISIBLE);



        // With no screens the whole top bar is removed, since escriureTop would have nothing to
        // read.
        if (pantalles.size()>0){
            escriureTop(0);
        }else {
            RelativeLayout top = (RelativeLayout) view.findViewById(R.id.top);
            top.setVisibility(View.GONE);
        }
        return view;
    }

    /**
     * Fills the header for a page: the solar page shows "SOLAR" and the building name with the
     * second title hidden; other pages show the device description, or its sid when the
     * description is null, empty or the text "null", then the phase description and the channel
     * tag, blank under the same three conditions.
     */
    private void escriureTop(int position) {
        if (position == 0 && isSolar){
            Building building = SingletonMirubee.getInstance().getBuildingSelected(getActivity());
            tittle.setText("SOLAR");
            tittle2.setText("");
            tittle2.setVisibility(View.GONE);
            channel.setText(building.getName());
        }else {
            MRealTime m_pantalles = pantalles.get(position);

            if (m_pantalles.device.descriptionDevice != null && !m_pantalles.device.descriptionDevice.equals("") && !m_pantalles.device.descriptionDevice.equals("null")) {
                tittle.setText(m_pantalles.device.descriptionDevice);
            } else {
                tittle.setText(m_pantalles.device.sid);
            }
            tittle2.setText(m_pantalles.device.getPhaseDescription(getActivity()));
            String channel_tag = "";
            if (m_pantalles.channel.channel_tag != null && !m_pantalles.channel.channel_tag.equals("null") && !m_pantalles.channel.channel_tag.equals("")) {
                channel_tag = m_pantalles.channel.channel_tag;
            }
            channel.setText(channel_tag);
        }
    }

    /**
     * Dots are switched by swapping the drawable of the inner image; puntOFF does the same with
     * the off drawable.
     */
    private void puntON(FrameLayout punt){
        ImageView imatge = (ImageView) punt.findViewById(R.id.punt);
        imatge.setImageDrawable(getResources().getDrawable(R.drawable.punt_view_pager_on));
    }

    private void puntOFF(FrameLayout punt){
        ImageView imatge = (ImageView) punt.findViewById(R.id.punt);
        imatge.setImageDrawable(getResources().getDrawable(R.drawable.punt_view_pager_off));
    }
}
