/*
 * Fills a list with one row per building: its name, its main device's sid, a bracketed model and
 * firmware text, and a status dot. The first time a position is drawn, and whenever a recycled row
 * shows another building, getView starts an UpdateStat task. That task checks the main device off
 * the main thread and then colours the dot, unless the row has moved on to another building
 * meanwhile. A tap on the row stores the building as the selection in SingletonMirubee and calls
 * houseChanged. The permissions button calls the listener at once; the delete button calls it only
 * after a Yes in a confirmation dialog.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.os.AsyncTask;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.DeviceController;
import com.valrolia.model.Building;
import com.valrolia.model.Device;
import com.valrolia.model.DeviceType;

import java.util.ArrayList;

public class Adapter_Building extends BaseAdapter {
    private Activity activity;
    ArrayList<Building> BuildingAll;
    private Context context;
    private LayoutInflater inflater;
    private CustomListAdapter_Building_CustomEvent mListener;
    private Resources RG;
    /**
     * One flag per position, set once the status check for that position has started. A recycled
     * row that still shows another building checks again for the building it now shows.
     */
    Boolean[] stat;

    /**
     * Callbacks to the host. Each call is skipped while no listener is set, so a row tap then only
     * changes the stored selection.
     */
    interface CustomListAdapter_Building_CustomEvent {
        void houseChanged();

        void onEsborrarBuilding(int posicio);

        void onPermisosBuilding(String id);
    }

    public void setCustomEventListener(CustomListAdapter_Building_CustomEvent eventListener) {
        this.mListener = eventListener;
    }

    /**
     * Keeps the buildings list itself, so getCount and getView follow later changes to it. stat
     * starts with one false flag per building present now and is enlarged in getView.
     */
    public Adapter_Building(Activity activity, Context context, Resources RG, ArrayList<Building> buildings) {
        this.activity = activity;
        this.context = context;
        this.BuildingAll = buildings;
        this.RG = RG;
        this.stat = new Boolean[buildings.size()];
        for (int i = 0; i < buildings.size(); i++) {
            this.stat[i] = false;
        }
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
    public View getView(final int position, View convertView, ViewGroup parent) {
        View convertView2;
        // Without a parent no row is built and null is returned.
        if (parent == null) {
            return null;
        }
        // The inflater is looked up on the first row and reused for all later ones.
        if (this.inflater == null) {
            this.inflater = (LayoutInflater) this.context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        }
        if (convertView == null) {
            convertView2 = this.inflater.inflate(R.layout.item_building, parent, false);
        } else {
            convertView2 = convertView;
        }
        // For Arabic the right arrow is hidden and the left one shown. Nothing sets them back,
        // which holds because the language string is the same for every row.
        if (this.RG.getString(R.string.settings_language).equalsIgnoreCase("ar")) {
            convertView2.findViewById(R.id.fletxa).setVisibility(View.GONE);
            convertView2.findViewById(R.id.fletxaLeft).setVisibility(View.VISIBLE);
        }
        final Building building = this.BuildingAll.get(position);
        // The list grew: enlarge the "status requested" flags, keeping the old ones
        if (position >= this.stat.length) {
            // Example: stat holds 3 flags and the list now has 5 buildings. Drawing position 3
            // builds a 5-entry array with entries 0 to 2 copied and entries 3 and 4 set to false.
            // A list that shrank leaves the longer array as it is.
            Boolean[] resposta = new Boolean[this.BuildingAll.size()];
            for (int i = 0; i < this.BuildingAll.size(); i++) {
                if (i < this.stat.length) {
                    resposta[i] = this.stat[i];
                } else {
                    resposta[i] = false;
                }
            }
            this.stat = resposta;
        }
        // The status is fetched in the background the first time this position is drawn, and
        // again when a recycled row's dot (tagged with its building) shows another building.
        View estat = convertView2.findViewById(R.id.estat);
        // The tag is compared by identity, so an equal but distinct Building object also counts as
        // another building and starts a new check.
        if (!this.stat[position] || estat.getTag() != building) {
            estat.setTag(building);
            updateStat(building, estat);
            this.stat[position] = true;
        }
        TextView nom = (TextView) convertView2.findViewById(R.id.nom_edifici);
        TextView model = (TextView) convertView2.findViewById(R.id.device_sid);
        TextView detalls = (TextView) convertView2.findViewById(R.id.detalls);
        nom.setText(building.getName());
        Device device = building.getMainDevice();
        // With no main device both texts are emptied, so a recycled row does not keep the previous
        // building's values.
        if (device == null) {
            model.setText("");
            detalls.setText("");
        } else {
            model.setText(device.sid);
            DeviceType tipus = SingletonMirubee.getInstance().getDeviceTypeById(device.meter_type_id);
            // The model name falls back to the raw meter_type_id when SingletonMirubee knows no
            // such type or the type has no model.
            String modelName = device.meter_type_id;
            if (tipus != null && tipus.model != null) {
                modelName = tipus.model;
            }
            // Example: model "M1" and fw "7" give "[M1] [7]"; an empty fw gives "[M1] " with a
            // trailing space.
            detalls.setText(String_Detalls(modelName) + " " + String_Detalls(device.fw));
        }
        // The click listeners are replaced on every bind, so a recycled row acts on the building
        // and position it shows now.
        convertView2.findViewById(R.id.permisos).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Adapter_Building.this.mListener != null) {
                    String building_id = building.getBuildingID_String();
                    Adapter_Building.this.mListener.onPermisosBuilding(building_id);
                }
            }
        });
        convertView2.findViewById(R.id.delete).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Passes the position as it was when this row was bound; onEsborrarBuilding
                // receives that index.
                Adapter_Building.this.confirma_Delete(Adapter_Building.this.context, position);
            }
        });
        convertView2.setFocusable(false);
        convertView2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The group selection is reset to 0 before the building is stored, and both are
                // stored before houseChanged, so the host reads the new selection.
                SingletonMirubee.getInstance().setGroupSelected(Adapter_Building.this.activity, 0);
                SingletonMirubee.getInstance().setBuildingSelected(Adapter_Building.this.activity, building.getId());
                if (Adapter_Building.this.mListener != null) {
                    Adapter_Building.this.mListener.houseChanged();
                }
            }
        });
        return convertView2;
    }

    private void updateStat(Building building, View estat) {
        new UpdateStat(building, estat).execute();
    }

    /**
     * Reads the main device's status in doInBackground, so DeviceController.getDeviceStatus may
     * block without stalling the UI. onPostExecute then sets the dot on the UI thread.
     */
    private class UpdateStat extends AsyncTask<Void, Integer, Void> {
        private Building building;
        private View estat;
        /**
         * Result of the check: -1 for no main device, 1 when getDeviceStatus returned false, 2
         * when it returned true. It is 0 only before doInBackground runs.
         */
        private int MainCorrecte = 0;

        public UpdateStat(Building building, View estat) {
            this.building = building;
            this.estat = estat;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
        }

        @Override
        protected Void doInBackground(Void... params) {
            Device device = this.building.getMainDevice();
            if (device == null) {
                this.MainCorrecte = -1;
            } else if (DeviceController.getDeviceStatus(device)) {
                this.MainCorrecte = 2;
            } else {
                this.MainCorrecte = 1;
            }
            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The row was reused for another building while this check ran.
            if (this.estat.getTag() != this.building) {
                return;
            }
            // With no main device, the dot gets the plain shape and is made INVISIBLE, which
            // keeps its space in the layout.
            if (this.MainCorrecte <= 0) {
                Utils.mySetBackgroundDrawable(this.estat, Utils.MyGetDrawable(Adapter_Building.this.context, R.drawable.round_shape));
                this.estat.setVisibility(View.INVISIBLE);
                return;
            }
            // Needed because an earlier result on this recycled dot may have made it INVISIBLE.
            this.estat.setVisibility(View.VISIBLE);
            if (this.MainCorrecte == 2) {
                Utils.mySetBackgroundDrawable(this.estat, Utils.MyGetDrawable(Adapter_Building.this.context, R.drawable.round_shape_green));
            } else {
                Utils.mySetBackgroundDrawable(this.estat, Utils.MyGetDrawable(Adapter_Building.this.context, R.drawable.round_shape_red));
            }
        }
    }

    /**
     * Shows a Yes/No dialog that back and outside taps cannot dismiss. Only Yes reaches the
     * listener, with the given row position; No just closes the dialog.
     */
    private void confirma_Delete(Context context, final int posicio) {
        AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(context);
        alertDialogBuilder.setMessage(context.getString(R.string.deleteBuildingConfirmation));
        alertDialogBuilder.setCancelable(false);
        alertDialogBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface arg0, int arg1) {
                if (Adapter_Building.this.mListener != null) {
                    Adapter_Building.this.mListener.onEsborrarBuilding(posicio);
                }
            }
        });
        alertDialogBuilder.setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
            }
        });
        AlertDialog alertDialog = alertDialogBuilder.create();
        alertDialog.show();
    }

    /**
     * Wraps a non-empty text in brackets, so "abc" becomes "[abc]", and returns an empty text
     * unchanged. input must not be null, as equals is called on it.
     */
    private static String String_Detalls(String input) {
        if (input.equals("")) {
            return "";
        }
        return "["+input+"]";
    }
}
