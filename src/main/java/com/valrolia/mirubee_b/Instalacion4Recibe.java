/*
 * Fragment that, each time its view is created, sends the tracker event "Configuración OK" through
 * the application object, inflates fragment_instalacion4_recibe and looks up its registration-form
 * button. It is built through newInstance, which stores the fragment position in the arguments.
 */
package com.valrolia.mirubee_b;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valrolia.mirubee.MainFragment;
import com.valrolia.mirubee.MirubeeApplication;
import com.valrolia.mirubee.R;

public class Instalacion4Recibe extends MainFragment {


    private Button button_completar_formulario_registro;

    /**
     * Stores the position under "posicion_fragmento" in the arguments bundle, which Android keeps
     * when it re-creates the fragment, unlike a constructor argument.
     */
    public static Instalacion4Recibe newInstance(int posicionFragmento) {
        Instalacion4Recibe fragment = new Instalacion4Recibe();
        Bundle args = new Bundle();
        args.putInt("posicion_fragmento", posicionFragmento);
        fragment.setArguments(args);
        return fragment;
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Configuración OK");

        View viewGroup = inflater.inflate(R.layout.fragment_instalacion4_recibe, container, false);

        button_completar_formulario_registro = (Button) viewGroup.findViewById(R.id.button_completar_formulario_registro);

        button_completar_formulario_registro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return viewGroup;
    }



}
