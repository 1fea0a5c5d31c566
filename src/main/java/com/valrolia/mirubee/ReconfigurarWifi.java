/*
 * Fragment for the Wi-Fi reconfiguration screen. It logs a tracker event, inflates its layout and
 * wires an action-bar view supplied by the host activity to return to the real-time screen. It
 * also wires a button that updates the shared singleton's temporary user.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valrolia.Singleton.SingletonMirubee;

public class ReconfigurarWifi extends MainFragment {

    /**
     * The fragment argument holding the fragment's position.
     */
    private static final String ARG_SECTION_NUMBER = "posicion_fragmento";

    /**
     * Returns a new instance of this fragment for the given position.
     */
    public static ReconfigurarWifi newInstance(int sectionNumber) {
        ReconfigurarWifi fragment = new ReconfigurarWifi();
        Bundle args = new Bundle();
        // The position is kept in the arguments bundle so it survives fragment recreation.
        args.putInt(ARG_SECTION_NUMBER, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }
    
    private Button buttonReconfigurar;


    /**
     * Android recreates fragments through a public no-argument constructor, so this one must stay.
     */
    public ReconfigurarWifi() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Reconfigurar Wifi");
        View rootView = inflater.inflate(R.layout.fragment_reconfigurar_wifi, container, false);
        final Activity act = getActivity();
        this.goRealTime = null;
        // The action-bar view is requested only when the host implements
        // OnFragmentInteractionListener; otherwise goRealTime stays null and no listener is
        // attached.
        if ((act instanceof OnFragmentInteractionListener)) {
            this.goRealTime = ((OnFragmentInteractionListener) act).AddCustomView_ActionBarInstalacion(1);
        }
        if (this.goRealTime != null) {
            this.goRealTime.setOnClickListener(new Button.OnClickListener() {
                @Override
                public void onClick(View v) {
                    ((OnFragmentInteractionListener) act).LimpiarPilaPantalla();
                    // The screen stack is cleared through the host before navigating to the
                    // real-time fragment.
                    mListener.onNavigationDrawerItemSelected(Main.FRAG_REAL_TIME, false);
                }
            });
        }
        buttonReconfigurar = (Button) rootView.findViewById(R.id.button_reconfigurar_wifi);
        buttonReconfigurar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // When the device-type check returns false, the current user data is copied into
                // the temporary user; any exception is swallowed, so the click does nothing more.
                try{
                    if (!(SingletonMirubee.getInstance().getDeviceTypeConfiguration().isWiBeeeDevice())) {
                        SingletonMirubee.getInstance().userTemporal(SingletonMirubee.getInstance().userData());
                    }
                }catch (Exception ex){
                }

            }
        });
        return rootView;
    }
}
