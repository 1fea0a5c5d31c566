/*
 * Shows the screen for a device that is not connected, displaying the network name that
 * Utils.getWifiName derives from the device id passed to newInstance. onCreate reads that id from
 * the arguments before onCreateView uses it. Back is the only active button.
 */
package com.valrolia.mirubee;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

public class FragmentInstalacion3bNoConnectado extends NewMainFragment_Instal {
    private RelativeLayout btn_Siguiente;
    private RelativeLayout btn_Atras;
    /**
     * Null if the fragment was created without arguments. It is passed to getWifiName unchanged.
     */
    private String idMirubox;
    private TextView text_view_PT;

    public static FragmentInstalacion3bNoConnectado newInstance(String _idMirubox) {
        FragmentInstalacion3bNoConnectado f = new FragmentInstalacion3bNoConnectado();

        Bundle args = new Bundle();
        args.putString("idMirubox", _idMirubox);
        f.setArguments(args);

        return f;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        if (getArguments() != null) {
            this.idMirubox = getArguments().getString("idMirubox");
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Selección instalación dispositivo");
        View v = inflater.inflate(R.layout.fragment_instalacion3b_no_connectado, container, false);

        this.btn_Siguiente = (RelativeLayout) v.findViewById(R.id.button_siguiente);
        // Next is hidden and never given a click listener, so only Back leaves this screen.
        this.btn_Siguiente.setVisibility(View.GONE);
        this.btn_Atras = (RelativeLayout) v.findViewById(R.id.button_atras);

        this.text_view_PT = (TextView) v.findViewById(R.id.text_view_PT);
        this.text_view_PT.setText(Utils.getWifiName(this.idMirubox));

        this.btn_Atras.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                MyDissmis();
            }
        });

        // Makes the root view clickable so taps on empty parts of the screen do not reach views
        // underneath.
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

}
