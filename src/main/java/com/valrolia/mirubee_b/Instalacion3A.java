/*
 * Fragment for the Wi-Fi setup screen that loads its layout, sets a fixed text in text_view_PT,
 * and attaches click handlers to the Next and Back buttons. On a Next click it reads the current
 * SSID and, when the phone is on Wi-Fi, compares it with a fixed name, then does nothing more. The
 * Back handler has an empty body.
 */
package com.valrolia.mirubee_b;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.valrolia.mirubee.Connectivity;
import com.valrolia.mirubee.MainFragment;
import com.valrolia.mirubee.MirubeeApplication;
import com.valrolia.mirubee.R;

public class Instalacion3A extends MainFragment {

    private TextView text_view_PT;
    private Button btn_Siguiente;
    private Button btn_Atras;

    /**
     * Returns a new instance of the fragment.
     */
    public static Instalacion3A newInstance(int sectionNumber) {
        // The section number is kept in the fragment arguments under "posicion_fragmento".
        Instalacion3A fragment = new Instalacion3A();
        Bundle args = new Bundle();
        args.putInt("posicion_fragmento", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        MirubeeApplication Appdelegate = (MirubeeApplication) getActivity().getApplication();
        Appdelegate.sendTracker("Configuración Wifi");

        View rootView = inflater.inflate(R.layout.fragment_instalacion3a, container, false);

        btn_Siguiente = (Button) rootView.findViewById(R.id.button_siguiente);
        btn_Atras = (Button) rootView.findViewById(R.id.button_atras);

        // The bundled font is applied only on API 21 and 22; other versions keep the default
        // typeface.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M ){

            Typeface fontToUse = Typeface.createFromAsset(getActivity().getAssets(), "Eurosti.TTF");
            btn_Siguiente.setTypeface(fontToUse);
            btn_Atras.setTypeface(fontToUse);

        }

        text_view_PT = (TextView) rootView.findViewById(R.id.text_view_PT);

        //cuando se pulsa el botón continuar
        btn_Siguiente.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //comprobamos que esté conectado al WIFI
                Activity activity =  getActivity();
                // A null SSID ends the click. Otherwise the quotes around the name are removed
                // before it is compared.
                if( Connectivity.getSSID(activity) != null ) {
                    String sSSID = Connectivity.getSSID(activity).replace("\"", "");

                    if (Connectivity.isConnectedWifi(activity)) {
                        sSSID.equalsIgnoreCase("wifi... vell");
                    }
                }
            }
        });
        btn_Atras.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {

            }
        });

        // Fixed text set each time the view is created.
        text_view_PT.setText("vell...old");

        return rootView;
    }



}
