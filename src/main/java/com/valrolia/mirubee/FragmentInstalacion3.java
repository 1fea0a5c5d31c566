/*
 * Shows the network name derived from the device id and routes the Next button by the phone's
 * current Wi-Fi. If the phone is already on that network, the flow goes to
 * FragmentInstalacion3bConectado; otherwise it goes to FragmentInstalacion3bNoConnectado with the
 * device id. The id and the reconfiguration flag come from the arguments set in newInstance and
 * read in onCreate. Back pops the installation step through the listener.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FragmentInstalacion3 extends NewMainFragment_Instal {
    private String idMirubox;

    private RelativeLayout btn_Siguiente;
    private RelativeLayout btn_Atras;
    private TextView text_view_PT;


    /**
     * Stores both values as arguments so they survive recreation of the fragment.
     */
    public static FragmentInstalacion3 newInstance(String idMirubox, boolean reconfigurarWifiState)
    {
        FragmentInstalacion3 vInfroWibeeeInstall2 = new FragmentInstalacion3();
        Bundle args = new Bundle();
        args.putString("idMirubox",idMirubox);
        args.putBoolean("reconfigurarWifiState",reconfigurarWifiState);
        vInfroWibeeeInstall2.setArguments(args);
        return vInfroWibeeeInstall2;
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            idMirubox = getArguments().getString("idMirubox");
            this.reconfigurarWifiState = getArguments().getBoolean("reconfigurarWifiState");
         }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        ((MirubeeApplication)getActivity().getApplication()).sendTracker("Selección instalación dispositivo");

        View vista = inflater.inflate(R.layout.fragment_instalacion3a, container, false);


        btn_Siguiente = (RelativeLayout) vista.findViewById(R.id.button_siguiente);
        btn_Atras = (RelativeLayout) vista.findViewById(R.id.button_atras);

        text_view_PT = (TextView) vista.findViewById(R.id.text_view_PT);

        btn_Siguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Activity act = getActivity();
                // A null SSID leaves the button without effect.
                String wsid = Connectivity.getSSID(act);
                if (wsid != null) {
                    // Quotes are stripped because Android reports a named network's SSID wrapped
                    // in double quotes; the result is compared case-insensitively with
                    // Utils.getWifiName(idMirubox).
                    String ssid = wsid.replace("\"","");

                    if(Connectivity.isConnectedWifi(act) && ssid.equalsIgnoreCase(Utils.getWifiName(idMirubox))){
                       FragmentInstalacion3bConectado vInfroWibeeeInstall2bConectado = FragmentInstalacion3bConectado.newInstance(reconfigurarWifiState);
                        mListener.afegirFragment(vInfroWibeeeInstall2bConectado);
                    }else{
                        FragmentInstalacion3bNoConnectado vInfroWibeeeInstall2bNoConectado = FragmentInstalacion3bNoConnectado.newInstance(idMirubox);
                        mListener.afegirFragment(vInfroWibeeeInstall2bNoConectado);
                    }
                }

            }
        });

        btn_Atras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Both branches pop the installation step in the same way when a listener is set.
                if(!reconfigurarWifiState) {
                    if (mListener != null ) {
                        mListener.desempilarInstall();
                    }

                }else{
                    if (mListener != null) {
                        mListener.desempilarInstall();
                    }
                }
            }
        });

        text_view_PT.setText( Utils.getWifiName(idMirubox));

        vista.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //no se quiere cerrar el fragment al hacer touch fuera del cuadro
            }
        });

        return vista;
    }

    @Override
    public boolean IsFragmentVisible() {
        // Relies on Fragment.isVisible instead of tracking onResume and onPause.
        return isVisible();
    }
}
