/*
 * Grid adapter for appliances that works in one of two modes, fixed by the constructor used. In
 * channel mode the user toggles appliances in and out of seleccionats, which starts with those
 * already on the channel and is read by other code in the package. Each selected row is shown in
 * the active-link colour. In the other mode there is no selection, and each row gets a status icon
 * chosen by which of four type-id maps holds the appliance's type. In both modes the type is
 * looked up in SingletonMirubee's applianceTypes, which supplies the main icon and the fallback
 * name.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.Appliance;
import com.valrolia.model.ApplianceType;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Classe que serveix per mostrarles en el GRID
 */
public class Adapter_Appliance extends BaseAdapter {

    private final Context mContext;
    /**
     * Shared by reference with the caller and read by position in getView and in the click
     * listeners, so the list must not change order while the adapter is in use.
     */
    private ArrayList<Appliance> BuildingAppliance;
    /**
     * True for the channel-selection constructor, false for the icon-map one; it decides which
     * branches of getView run.
     */
    private boolean PantallaCanal;
    /**
     * Keys are appliance ids as strings; only the keys are read, to preselect appliances.
     */
    private final HashMap<String, String> channelAppliances;
    private HashMap<String,ApplianceType> hashmapQuestion;
    private HashMap<String,ApplianceType> hashmapAuto;
    private HashMap<String,ApplianceType> hashmapTraining;
    private HashMap<String,ApplianceType> hashmapClamp;
    /**
     * Selected appliances in channel mode. Membership uses contains and remove, so it depends on
     * Appliance equality; it stays empty in icon-map mode.
     */
    ArrayList<Appliance> seleccionats;
    /**
     * Constructor per seleccionar els electrodomèstics d'un canal
     * @param Ctx context
     * @param Building_Appliance electrodomèstics a mostrar
     * @param channelAppliances electrodomèstics ja assignats al canal, per id
     */
    public Adapter_Appliance(Context Ctx, ArrayList<Appliance> Building_Appliance,  HashMap<String, String> channelAppliances) {
        mContext = Ctx;
        BuildingAppliance = Building_Appliance;
        this.channelAppliances=channelAppliances;
        hashmapQuestion=null;
        hashmapAuto=null;
        hashmapTraining=null;
        hashmapClamp=null;
        seleccionats=new ArrayList<Appliance>();
        // Appliances already on the channel start selected.
        for (Appliance appliance : Building_Appliance) {
            // The id is turned into a string with "" + id to match the map's keys. A null map
            // leaves nothing preselected.
            if (channelAppliances != null && channelAppliances.containsKey("" + appliance.applianceId)) {
                seleccionats.add(appliance);
            }
        }
        PantallaCanal=true;
    }
    /**
     * Constructor que mostra cada electrodomèstic amb una icona segons el mapa on apareix el seu tipus
     * @param Ctx context
     * @param appliances_Buildings electrodomèstics a mostrar
     * @param hashmap_question tipus marcats amb la icona de pregunta
     * @param hashmap_auto_form tipus marcats amb la icona automàtica
     * @param hashmap_training tipus marcats amb la icona d'entrenament
     * @param hashmap_clamp tipus marcats amb la icona de pinça
     */
    public Adapter_Appliance(Context Ctx, ArrayList<Appliance> appliances_Buildings, HashMap<String, ApplianceType> hashmap_question, HashMap<String, ApplianceType> hashmap_auto_form, HashMap<String, ApplianceType> hashmap_training, HashMap<String, ApplianceType> hashmap_clamp) {
        // The four maps are only read in this mode, and in that order, so a type present in
        // several maps gets the icon of the first one that holds it.
        mContext = Ctx;
        BuildingAppliance = appliances_Buildings;
        channelAppliances=null;
        this.hashmapQuestion=hashmap_question;
        this.hashmapAuto=hashmap_auto_form;
        this.hashmapTraining=hashmap_training;
        this.hashmapClamp=hashmap_clamp;
        PantallaCanal=false;

    }

    @Override
    public int getCount() {
        return BuildingAppliance.size();
    }

    public Object getItem(int pos) {

            return BuildingAppliance.get(pos);

    }

    public long getItemId(int pos) {
        // Positions serve as ids, so ids are not stable if the list changes.
        return pos;
    }

    @Override
    public View getView(final int position, View mView, ViewGroup parent) {

        Appliance appliance = BuildingAppliance.get(position);
        // The type comes from the shared singleton map; with no type id on the appliance it is
        // null.
        final ApplianceType applianceType = appliance.applicanceTypeId != null ? SingletonMirubee.getInstance().applianceTypes.get(appliance.applicanceTypeId) : null;

        // A recycled row keeps the text, colours and listener from its last binding, so every
        // branch below sets these again.
        if (mView == null)
            mView = LayoutInflater.from(mContext).inflate(R.layout.item_appliance, null);


        final TextView icon_tipus_electrodomestic = (TextView) mView.findViewById(R.id.icon_tipus_electrodomestic);
        if(PantallaCanal==true){
            icon_tipus_electrodomestic.setVisibility(View.GONE);
        }else{
            String idTipusAppliance = applianceType.applianceTypeId;
            if(hashmapQuestion.containsKey(idTipusAppliance)) {
                // A typeface is requested from the assets on every bind; only the clamp case uses
                // a different font for its glyph.
                icon_tipus_electrodomestic.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fontawesome-webfont.ttf"));
                icon_tipus_electrodomestic.setText("\uf128");
            }
            else if(hashmapAuto.containsKey(idTipusAppliance)) {
                icon_tipus_electrodomestic.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fontawesome-webfont.ttf"));
                icon_tipus_electrodomestic.setText("\uf0d0");
            }
            else if(hashmapTraining.containsKey(idTipusAppliance)) {
                icon_tipus_electrodomestic.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "fontawesome-webfont.ttf"));
                icon_tipus_electrodomestic.setText("\uf256");
            }
            else if(hashmapClamp.containsKey(idTipusAppliance)) {
                icon_tipus_electrodomestic.setTypeface(Typeface.createFromAsset(mContext.getAssets(), "MirubeeSet.ttf"));
                icon_tipus_electrodomestic.setText("H"); }
            else
                icon_tipus_electrodomestic.setText("");
        }

        final TextView icon_electrodomestic = (TextView) mView.findViewById(R.id.icon_electrodomestic);
        final TextView name_electrodomestic = (TextView) mView.findViewById(R.id.name_electrodomestic);
        icon_electrodomestic.setText(applianceType.icon);

        // An appliance with an empty name shows its type's name.
        if (appliance.name.equals(""))
            name_electrodomestic.setText(applianceType.name);
        else
            name_electrodomestic.setText(appliance.name);



        if(PantallaCanal==true){
            // The colours follow the selection, also in a recycled view. getView runs again on
            // scroll and rebind, so it leaves the selection as the user's clicks made it.
            if(seleccionats.contains(appliance)){
                icon_electrodomestic.setTextColor(mContext.getResources().getColor(R.color.EnllaçosElementsActius));
                name_electrodomestic.setTextColor(mContext.getResources().getColor(R.color.EnllaçosElementsActius));
            }else{
                icon_electrodomestic.setTextColor(mContext.getResources().getColor(R.color.Text));
                name_electrodomestic.setTextColor(mContext.getResources().getColor(R.color.Text));
            }
            // The listener is replaced on each bind, so the captured position and views always
            // belong to the appliance shown in this row.
            mView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    Appliance appliance = BuildingAppliance.get(position);
                    // 1 means the appliance was not selected and is now added; 0 means it is
                    // removed.
                    int seleccionat = (seleccionats.contains(appliance)) ? 0 : 1;
                    if (seleccionat == 1) {
                        seleccionats.add(appliance);
                    } else {
                        seleccionats.remove(appliance);
                    }
                    // Only this row's views are recoloured, with no notifyDataSetChanged; the
                    // selection colours are applied again by getView when the row is rebound.
                    if ( seleccionat == 1) {
                        icon_electrodomestic.setTextColor(mContext.getResources().getColor(R.color.EnllaçosElementsActius));
                        name_electrodomestic.setTextColor(mContext.getResources().getColor(R.color.EnllaçosElementsActius));
                    }else{
                        icon_electrodomestic.setTextColor(mContext.getResources().getColor(R.color.Text));
                        name_electrodomestic.setTextColor(mContext.getResources().getColor(R.color.Text));
                    }

                }

            });

        }

        return mView;
    }


}
