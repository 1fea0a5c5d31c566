/*
 * Shows the tariff screen: an expandable list of a power section, an optional tariff-advice
 * section and a consumption-habits section, plus two layouts that hand navigation to mListener.
 * onCreateView fills the list with three placeholder groups, prepares the progress dialog and
 * starts UpdateData. The task shows the dialog. In onPostExecute it dismisses the dialog and
 * rebuilds the list from dataTarifa when the fragment is resumed and the data is non-null. It then
 * shows messageServer in an alert when that is non-empty. IsVisible, kept by onResume and onPause,
 * is the shared state that gates the rebuild.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.res.Resources;
import android.graphics.Color;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.valrolia.customViews.CustomExpandableListAdapter_Tarifa;
import com.valrolia.model.DataTariff;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class Tarifa extends MainFragment {

    /**
     * True only between onResume and onPause; onPostExecute reads it so the list is replaced only
     * while the fragment is resumed.
     */
    boolean IsVisible = false;
    CustomExpandableListAdapter_Tarifa listAdapter = null;

    ExpandableListView list;

    TextView tTarifa;
    ImageView iTarifa;

    LinearLayout lyt_Go_Energy;
    LinearLayout lyt_Go_RealTime;

    ProgressDialog loading;
    /**
     * Cleared by doInBackground; a non-empty value at onPostExecute time is shown in an alert
     * titled R.string.aviso.
     */
    String messageServer;

    Resources rg;

    public static Tarifa newInstance(int sectionNumber) {
        Tarifa fragment = new Tarifa();
        Bundle args = new Bundle();
        args.putInt(ARG_POS_FRAGMENT, sectionNumber);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ((MirubeeApplication) getActivity().getApplication()).sendTracker("Tarifa");
        View rootView = inflater.inflate(R.layout.fragment_tarifa, container, false);
        list = (ExpandableListView) rootView.findViewById(R.id.list_tarifa);
        Utils.IndicatorRight(getActivity(), getResources(), list);

        tTarifa = (TextView) rootView.findViewById(R.id.txt_tarifa);
        iTarifa = (ImageView) rootView.findViewById(R.id.img_tarifa);
        tTarifa.setTextColor(Color.parseColor("#ffffff"));
        iTarifa.setImageDrawable(getResources().getDrawable(R.drawable.menu_tarifa_on));

        lyt_Go_Energy = (LinearLayout) rootView.findViewById(R.id.layout_energy);
        // Both layouts delegate navigation to mListener, passing the target screen constant and
        // true.
        lyt_Go_Energy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onNavigationDrawerItemSelected(Main.FRAG_ENERGY,true);
            }
        });

        lyt_Go_RealTime = (LinearLayout) rootView.findViewById(R.id.layout_real_time);
        lyt_Go_RealTime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mListener.onNavigationDrawerItemSelected(Main.FRAG_REAL_TIME,true);
            }
        });

        rg = getResources();
        // Placeholder list shown while data loads: groups with ids 0, 1 and 2, each with a
        // ModelTarifaChild(0, 0) stored under the same key as its group id; only the habits group
        // gets true as its third constructor argument.
        List<ModelTarifaGroup> Grupos = new ArrayList<ModelTarifaGroup>();
        HashMap<Integer, ModelTarifaChild> Info = new HashMap<Integer, ModelTarifaChild>();

        // Adding data header
        Grupos.add(new ModelTarifaGroup(0, rg.getString(R.string.ajusta_tu_potencia), false));
        // Adding data child
        ModelTarifaChild detail = new ModelTarifaChild(0, 0);
        Info.put(0, detail);

        // Adding data header
        Grupos.add(new ModelTarifaGroup(1, rg.getString(R.string.optimiza_tu_tarifa), false));
        // Adding data child
        detail = new ModelTarifaChild(0, 0);
        Info.put(1, detail);

        // Adding data header
        Grupos.add(new ModelTarifaGroup(2, rg.getString(R.string.habitos_consumo), true));
        // Adding data child
        detail = new ModelTarifaChild(0, 0);
        Info.put(2, detail);

        listAdapter = new CustomExpandableListAdapter_Tarifa(getActivity(), Grupos, Info);
        // setting list adapter
        list.setAdapter(listAdapter);

        // Creamos un modal para abrirlo cuando arranque la llamada
        loading = new ProgressDialog(getActivity());
        // Cancelable, so back closes the dialog; the task keeps running, and onPostExecute checks
        // isShowing before dismissing.
        loading.setCancelable(true);
        loading.setIndeterminate(true);
        loading.setMessage(getResources().getString(R.string.loading));

        new UpdateData().execute();

        return rootView;
    }

    @Override
    public void onResume() {
        super.onResume();
        IsVisible = true;
    }

    @Override
    public void onPause() {
        IsVisible = false;
        super.onPause();
    }

    private class UpdateData extends AsyncTask<Void, Integer, Void> {
        private DataTariff dataTarifa;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            if (!loading.isShowing()) {
                loading.show();
            }
        }

        @Override
        protected Void doInBackground(Void... params) {

            // Runs off the UI thread, so it touches no views; clearing messageServer here keeps
            // the alert in onPostExecute hidden unless the value is set again.
            messageServer = "";

            return null;
        }

        @Override
        protected void onPostExecute(Void result) {
            super.onPostExecute(result);
            // The dialog is dismissed before the visibility check, so it closes even if the
            // fragment was paused meanwhile.
            if (loading != null) {
                if (loading.isShowing()) {
                    loading.dismiss();
                }
            }
            if (IsVisible) {
                if (dataTarifa != null) {

                    List<ModelTarifaGroup> Grupos = new ArrayList<ModelTarifaGroup>();
                    HashMap<Integer, ModelTarifaChild> Info = new HashMap<Integer, ModelTarifaChild>();

                    // Adding data header
                    Grupos.add(new ModelTarifaGroup(0, rg.getString(R.string.ajusta_tu_potencia), false));
                    // Adding data child
                    ModelTarifaChild detail = new ModelTarifaChild(0, 0, dataTarifa.getPower());
                    Info.put(0, detail);

                    // Id and map key of the habits group. It is 2 when the tariff-advice group is
                    // added. When message_3 equals Constants.khiddeShowText, ignoring case, that
                    // group is skipped and the id is 1, so ids stay contiguous. For example, a
                    // hidden tip gives groups 0 (power) and 1 (habits).
                    int nUltimaPosicion = 0;
                    // getTariffTip() and its getMessage_3() must return non-null here, or the call
                    // throws a NullPointerException.
                    if (!dataTarifa.getTariffTip().getMessage_3().equalsIgnoreCase(Constants.khiddeShowText)) {
                        // Adding data header
                        Grupos.add(new ModelTarifaGroup(1, rg.getString(R.string.optimiza_tu_tarifa), false));
                        // Adding data child
                        detail = new ModelTarifaChild(1, 0, dataTarifa.getTariffTip());
                        Info.put(1, detail);
                        nUltimaPosicion = 2;
                    } else {
                        nUltimaPosicion = 1;
                    }

                    // Adding data header
                    Grupos.add(new ModelTarifaGroup(nUltimaPosicion, rg.getString(R.string.habitos_consumo), true));
                    // Adding data child
                    detail = new ModelTarifaChild(nUltimaPosicion, 0, dataTarifa.getDistribution());
                    Info.put(nUltimaPosicion, detail);

                    listAdapter = new CustomExpandableListAdapter_Tarifa(getActivity(), Grupos, Info);
                    // setting list adapter
                    list.setAdapter(listAdapter);
                }
            }

            if (!messageServer.equals("")) {
                // Muestra un popup indicando lo sucedido
                AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle(getResources().getString(R.string.aviso))
                    .setMessage(messageServer)
                    .setCancelable(false)
                    .setPositiveButton(android.R.string.ok,new DialogInterface.OnClickListener() { 
                        public void onClick(DialogInterface dialog, int whichButton) {
                            // Cerramos el modal
                        }
                    }).show();
            }
        }
    }

}
