/*
 * Grid adapter for appliance types with single selection by position, where -1 means none is
 * selected. A row click stores its position and calls the package-level refresh callback, if one
 * is set. The adapter never redraws on its own, so the highlight moves only when getView runs
 * again for the rows.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrolia.model.ApplianceType;

import java.util.ArrayList;

/**
 * Clase encargada de mostrar los TIPOS DE APPLIANCES en el GRID
 * Avisa a través de una interfaz propia cuando se selecciona un tipo
 */
public class Adapter_ApplianceType extends BaseAdapter {

    private final Context mContext;
    private ArrayList<ApplianceType> applianceTypes;
    /**
     * A position, not a type, so it points to whichever type is at that index in the shared list.
     */
    private int seleccionat;
    private Custom_Adapter_ApplianceType_Event mListener;

    interface Custom_Adapter_ApplianceType_Event {
        void refresh();
    }

    /**
     * Asigna el listener de la interfaz personalizada
     * @param mListener Atributo de la Interfaz personalizada
     */
    public void setCustom_Adapter_ApplianceType_Event(Custom_Adapter_ApplianceType_Event mListener) {
        this.mListener = mListener;
    }

    public Adapter_ApplianceType(Context c, ArrayList<ApplianceType> applianceTypes) {
        mContext = c;
        this.applianceTypes = applianceTypes;
        // -1 matches no position, so at first every row is drawn in the normal text colour.
        seleccionat=-1;
    }

    public int getCount() {
        return applianceTypes.size();
    }

    public Object getItem(int pos) {
        return applianceTypes.get(pos);
    }
    /**
     * Devuelve la posición del tipo seleccionado (-1 si no hay ninguno)
     */
    public int getSeleccionat(){
        return seleccionat;
    }

    public long getItemId(int pos) {
        return pos;
    }

    @Override
    public View getView(final int position, View mView, ViewGroup parent) {
        ApplianceType applianceType = applianceTypes.get(position);


        if (mView == null)
            mView = LayoutInflater.from(mContext).inflate(R.layout.item_appliance, null);

        final TextView icon_tipus_electrodomestic = (TextView) mView.findViewById(R.id.icon_tipus_electrodomestic);
        // The row layout is shared with Adapter_Appliance, and the type-status icon is hidden in
        // this grid.
        icon_tipus_electrodomestic.setVisibility(View.GONE);
        final TextView icon_electrodomestic = (TextView) mView.findViewById(R.id.icon_electrodomestic);
        final TextView name_electrodomestic = (TextView) mView.findViewById(R.id.name_electrodomestic);
        icon_electrodomestic.setText(applianceType.icon);
        name_electrodomestic.setText(applianceType.name);

        if(seleccionat==position){
            icon_electrodomestic.setTextColor(mContext.getResources().getColor(R.color.EnllaçosElementsActius));
            name_electrodomestic.setTextColor(mContext.getResources().getColor(R.color.EnllaçosElementsActius));
        }else{
            icon_electrodomestic.setTextColor(mContext.getResources().getColor(R.color.Text));
            name_electrodomestic.setTextColor(mContext.getResources().getColor(R.color.Text));
        }



        mView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Selection moves here without any redraw, and with no listener set nothing on
                // screen changes until the grid rebinds.
                seleccionat=position;
                if(mListener!=null)
                    mListener.refresh();
            }
        });



        return mView;
    }
}
