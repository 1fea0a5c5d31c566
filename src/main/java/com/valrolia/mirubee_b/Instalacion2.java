/*
 * Fragment for the second-clamp setup step that fills a spinner from an Element array and reads
 * the selection back. The selection is mapped to an array index by spinner position, so the
 * spinner and the array must stay in the same order.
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
import android.widget.TextView;

import com.valrolia.mirubee.MainFragment;
import com.valrolia.mirubee.MirubeeApplication;
import com.valrolia.model.Element;

public class Instalacion2 extends MainFragment {

    private Spinner spinner_pinza2;
    private TextView txt_abrir_manual;

    private Element[] oElements;
    private Button btn_Siguiente;
    private Button btn_Atras;

    /**
     * Returns a new instance of the fragment.
     */
    public static Instalacion2 newInstance(int sectionNumber) {
        // Puts the section number under the same argument key the other setup fragments use.
        Instalacion2 fragment = new Instalacion2();
        Bundle args = new Bundle();
        args.putInt("posicion_fragmento", sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, final Bundle savedInstanceState) {

        MirubeeApplication Appdelegate = (MirubeeApplication) getActivity().getApplication();
        Appdelegate.sendTracker("Configuración Pinza 2");

        View rootView = null;
        return rootView;
    }

    //Devuelve la opción seleccionada en el spinner
    private static Element GetIdSelection(Spinner spinner, Element[] oElements){
        // The item id is used as an array index; position 0 returns null, so the first entry
        // counts as no selection. For example, the item at position 2 returns oElements[2].
        int id = (int) spinner.getSelectedItemId();
        if(id==0){
            return null;
        }
        else{
            return oElements[id]; //posicion del spinner
        }
    }

    /**
     * Builds the spinner labels from element names and picks the starting selection: a null
     * id_Element selects position 0, a matching id selects that element's index, and with no match
     * the spinner keeps its default.
     */
    private static void CargarSpinner(Activity activity, Spinner spinner , Element[] oElements, Integer id_Element){

        int nPosicionSelected = -1;

        int nCount = 0;
        // The first pass counts the non-null elements to size the label array.
        for (int i = 0 ; i < oElements.length ; i++ ) {
            if( oElements[i] != null ){
                nCount++;
            }
        }
        String[] aElementScreen = new String[nCount];   //creamos una matriz con la longitud del nº de elementos no nulos
        for (int i = 0 ; i < oElements.length ; i++ ) {
            if( oElements[i] != null ) {
                aElementScreen[i] = oElements[i].getElement_name(); //Vamos cargando los valores
                if (id_Element == null)
                    nPosicionSelected = 0;
                else if (id_Element == oElements[i].getId())
                    nPosicionSelected = i;
            }
        }

        final ArrayAdapter<String> adapterSpinner = new ArrayAdapter<String>(activity, android.R.layout.simple_spinner_item, aElementScreen);
        adapterSpinner.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item); //add Cada elemento del listado con este layout
        spinner.setAdapter(adapterSpinner);

        // When nPosicionSelected is still -1, setSelection is not called.
        if( nPosicionSelected != -1 )
            spinner.setSelection(nPosicionSelected);
    }

    private void CapturarValores() {


    }



}
