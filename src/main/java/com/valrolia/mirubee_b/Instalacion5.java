/*
 * Fragment for a setup step that sends the tracker event "Configuración pinza 2 y 3" when its view
 * is created. Two static helpers connect a Spinner to an Element array. CargarSpinner lists the
 * names of the non-null elements and preselects one by id. GetIdSelection maps the selected row
 * back to an element by counting non-null entries the same way, so both must be given the same
 * array.
 */
package com.valrolia.mirubee_b;

import android.app.Activity;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.Spinner;

import com.valrolia.mirubee.MainFragment;
import com.valrolia.mirubee.MirubeeApplication;
import com.valrolia.model.Element;

public class Instalacion5 extends MainFragment {

    private Spinner spinner_pinza2;
    private Spinner spinner_pinza3;
    private Button btn_Siguiente;
    private Button btn_Atras;
    private Element[] oElements;


    public static Instalacion5 newInstance(int posicionFragmento) {
        Instalacion5 fragment = new Instalacion5();
        Bundle args = new Bundle();
        args.putInt("posicion_fragmento", posicionFragmento);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Configuración pinza 2 y 3");

        return null;
    }

    private void CapturarValores(){
    }


    /**
     * Index 0 means "nothing chosen" and yields null; any other index is the row CargarSpinner
     * gave that entry, counting only the non-null entries of Classes.
     */
    private static Element GetIdSelection(Spinner spinner, Element[] Classes){
        Element Selection=null;
        // With the ArrayAdapter set by CargarSpinner, the item id equals the row position, so this
        // is the row index, narrowed from long to int.
        int position = (int)(spinner.getSelectedItemId());

        if(position == 0)
            Selection = null;
        else
            for(Element Clase : Classes)
                if(Clase != null && position-- == 0)
                    Selection = Clase;

        return Selection;
    }


    private static void CargarSpinner(Activity context, Spinner spinner, Element[] Classes, Integer idselection) {
        String[] choices;
        int i, j, OrderSel = -1;

        // Calculamos el total
        j=0;
        // The first pass counts non-null entries so choices has no gaps; an array with no non-null
        // entries gives an empty adapter and leaves OrderSel at -1, so no selection is set.
        for(i=0; i < Classes.length; i++)
            if(Classes[i] != null)
                j++;

        // Rellenamos los elementos
        choices = new String[j];
        j=0;
        for(i=0; i < Classes.length; i++){
            if(Classes[i] != null){
                choices[j] = Classes[i].getElement_name();
                // A null idselection selects the first row; a matching id selects its row j.
                if(idselection == null)
                    OrderSel = 0;
                else if(idselection == Classes[i].getId())
                    OrderSel = j;
                j++;
            }
        }

        ArrayAdapter<String> adapter = new ArrayAdapter<String>(context, android.R.layout.simple_spinner_item, choices);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        spinner.setAdapter(adapter);
        if(OrderSel != -1)
            spinner.setSelection(OrderSel);

    }


}
