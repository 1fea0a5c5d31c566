/*
 * Shows each building as a name and a checkbox and lets the user tick several of them. Each bind
 * reads the box state from seleccionats. A tap on the box adds or removes that row's building id
 * in the same list, which getBuildingSeleccionats hands back to the caller. Tapping elsewhere on
 * the row does nothing.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import com.valrolia.model.Building;

import java.util.ArrayList;

/**
 * List adapter for buildings with one checkbox each. The checked state mirrors seleccionats, a
 * list of building ids.
 */
public class Adapter_Building_Select extends BaseAdapter {
    private Activity activity;
    ArrayList<Building> BuildingAll;
    private Context context;
    private LayoutInflater inflater;
    private Resources RG;
    private ArrayList<Integer> seleccionats;

    /**
     * seleccionats is kept by reference. Toggles change the caller's list, and
     * getBuildingSeleccionats returns that same list.
     */
    public Adapter_Building_Select(Activity activity, Context context, Resources RG, ArrayList<Building> buildings, ArrayList<Integer> seleccionats) {
        this.activity = activity;
        this.context = context;
        this.BuildingAll = buildings;
        this.RG = RG;
        this.seleccionats = seleccionats;
    }

    /**
     * Clears the list held until now, which is the caller's own list when it came from the
     * constructor or an earlier call. It then keeps the new list by reference and redraws.
     */
    public void changeBuilding(ArrayList<Building> buildings) {
        this.BuildingAll.clear();
        this.BuildingAll = buildings;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return this.BuildingAll.size();
    }

    @Override
    public Object getItem(int position) {
        return this.BuildingAll.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View convertView2;
        if (parent == null) {
            return null;
        }
        if (this.inflater == null) {
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (convertView == null) {
            convertView2 = this.inflater.inflate(R.layout.item_building_select, parent, false);
        } else {
            convertView2 = convertView;
        }
        final Building building = this.BuildingAll.get(position);
        final CheckBox respuesta = (CheckBox) convertView2.findViewById(R.id.respuesta);
        // The tag carries the building id to the click handler, so a recycled checkbox toggles the
        // building it shows now rather than the one it was first bound to.
        respuesta.setTag(building.getId());
        // The box is set in both branches so a recycled row does not keep the previous row's tick.
        // contains compares the boxed ids by value.
        if (this.seleccionats.contains(building.getId())) {
            respuesta.setChecked(true);
        } else {
            respuesta.setChecked(false);
        }
        respuesta.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Toggles by membership in seleccionats, not by the box's own state: an id already
                // present is removed and the box unticked, otherwise the id is added and the box
                // ticked. remove is given an Integer object, so it removes that id rather than the
                // entry at that index.
                int buildingId = (Integer) respuesta.getTag();
                if (Adapter_Building_Select.this.seleccionats.contains(Integer.valueOf(buildingId))) {
                    respuesta.setChecked(false);
                    Adapter_Building_Select.this.seleccionats.remove(Integer.valueOf(buildingId));
                    return;
                }
                respuesta.setChecked(true);
                Adapter_Building_Select.this.seleccionats.add(Integer.valueOf(buildingId));
            }
        });
        ((TextView) convertView2.findViewById(R.id.nom_edifici)).setText(building.getName());
        convertView2.setFocusable(false);
        // The empty listener makes the row itself take the tap, so only the checkbox changes the
        // selection.
        convertView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });
        return convertView2;
    }

    public ArrayList<Integer> getBuildingSeleccionats() {
        return this.seleccionats;
    }

    private static String String_Detalls(String input) {
        if (input.equals("")) {
            return "";
        }
        return "["+input+"]";
    }
}
