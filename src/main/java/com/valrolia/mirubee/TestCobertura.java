/*
 * Shows the Wi-Fi coverage test screen with a test button and a back button, both handled by
 * onClick. Testing while connected to Wi-Fi navigates to the coverage result screen through
 * mListener, with false as the second argument. Otherwise the failure label appears and no
 * navigation happens. Back takes the target screen from mListener.DesampilarPantalla and passes
 * true.
 */
package com.valrolia.mirubee;

import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

public class TestCobertura extends MainFragment implements Button.OnClickListener {
    /**
     * Returns a new instance of this fragment for the given section
     * number.
     */
    public static TestCobertura newInstance(int sectionNumber) {
        TestCobertura fragment = new TestCobertura();
        Bundle args = new Bundle();
        args.putInt("posicion_fragmento", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    Button btn_test_wifi, btn_volver;
    TextView lbl_fallo_cobertura;

    public TestCobertura() {
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Cobertura wifi");
        View rootView = inflater.inflate(R.layout.fragment_test_cobertura, container, false);
        lbl_fallo_cobertura = (TextView) rootView.findViewById(R.id.fallo_cobertura);

        btn_test_wifi = (Button) rootView.findViewById(R.id.test_cobertura_testear);
        btn_volver = (Button) rootView.findViewById(R.id.test_cobertura_volver);
        //Cambiar tipo de letra en android lollipop
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP && Build.VERSION.SDK_INT < Build.VERSION_CODES.M) {
            Typeface custom_font = Typeface.createFromAsset(getActivity().getAssets(), "Eurosti.TTF");
            btn_test_wifi.setTypeface(custom_font);
            btn_volver.setTypeface(custom_font);
        }

        btn_test_wifi.setOnClickListener(this);
        btn_volver.setOnClickListener(this);

        return rootView;
    }

    @Override
    public void onClick(View v) {
        // -1 means no navigation; it stays -1 when the Wi-Fi check fails or when
        // DesampilarPantalla returns -1.
        int SelectItem = -1;
        boolean boApilar = true;

        switch (v.getId()) {
            case R.id.test_cobertura_testear:
                // Connectivity.isConnectedWifi decides between navigating and showing the failure
                // label; once shown, the label is not hidden again here.
                if (Connectivity.isConnectedWifi(getActivity())) {
                    SelectItem = Main.FRAG_TEST_COBERTUTRA_RESPUESTA;
                    boApilar = false;

                } else {
                    lbl_fallo_cobertura.setVisibility(View.VISIBLE);
                }
                break;
            case R.id.test_cobertura_volver:
                SelectItem = mListener.DesampilarPantalla();
                break;
        }
        if (mListener != null && SelectItem != -1) {
            // Para fragmentos que se muestran desde el padre
            mListener.onNavigationDrawerItemSelected(SelectItem,boApilar);
        }
    }

}
