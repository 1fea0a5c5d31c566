/*
 * Shows how a building's or a selected group's energy use, cost or solar value splits across
 * appliance types for one day, month or year, as a ring chart with legends placed around it and a
 * list below. onCreateView wires the period buttons, unit buttons, arrows, swipe and calendar, and
 * every one of them ends in updateViews. updateViews refreshes the date header and starts an
 * UpdateData task, which fetches a JSON result off the main thread and turns it into shares in
 * onPostExecute. Those shares go to Draw_HayDatos, which draws the chart, legends and list, or to
 * Draw_NoHayDatos, which shows a single centred message. The fields fecha, sFormatFecha and type
 * hold the period and unit being shown, and the static itLlegenda numbers each refresh; that
 * number is passed with every legend clear and add on the chart container.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.app.FragmentManager;
import android.app.FragmentTransaction;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.view.MotionEventCompat;
import android.text.TextPaint;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.DatePicker;
import android.widget.ExpandableListView;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.BuildingController;
import com.valrolia.controller.GroupController;
import com.valrolia.customViews.CustomExpandableListAdapter_Energy;
import com.valrolia.customViews.CustomRelativeLayout;
import com.valrolia.model.ApplianceType;
import com.valrolia.model.Building;
import com.valrolia.model.Group;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Fragment state lives in plain fields that the UI thread and UpdateData both read, so each
 * refresh uses whatever period and unit are set when its task runs.
 */
public class FragmentEnergy extends NewMainFragment {
    private TextView total_tittle, total_unit, modo_dia, modo_mes, modo_año, data_picker, modo_euro, modo_kwh, modo_solar, arrowDown, arrowUp, balanza, tvBalance, tvEnergiaComprada, tvEnergiaExportada, tvValorGenerado, tvBalanceEconomico;
    private ImageView imgCalendario;
    private LinearLayout leyendaSolar, valorGeneradoSolar;
    /**
     * Chart container size in pixels. It is read once, in the first onPostExecute that finds
     * either value at 0, and is then reused for every legend and message position.
     */
    private int iWidth_cont, iHeight_cont;
    /**
     * X position of the last ACTION_DOWN on the horizontal scroller; the swipe direction is judged
     * against it on ACTION_UP.
     */
    private float X_down;
    /**
     * Period granularity: "d", "m" or "y". AddFecha and RemoveFecha move no date for any other
     * value, and the header then shows it as a day.
     */
    private String sFormatFecha = "d";
    /**
     * Display unit: "e" for currency, "k" for kWh, "s" for solar. It picks the request in
     * doInBackground and the divisor, labels and drawing branch after it.
     */
    private String type = "e";
    /**
     * Reference date of the shown period. The constructor moves it back one day, so a new fragment
     * opens on yesterday.
     */
    private Date fecha = new Date();
    /**
     * Static, so the count carries on across every instance of this fragment; each UpdateData run
     * takes the next value as its own run number.
     */
    private static Integer itLlegenda;
    private TextView TextViewtotal;
    private LayoutInflater Inflater;
    private ViewGroup Container;
    private EnergyView drawable_Energy;
    private ScrollView scrollView;
    private CustomRelativeLayout cont_drawable_Energy;
    /**
     * Built on the first calendar tap and reused afterwards, with its date reset to fecha before
     * each show.
     */
    private DatePickerDialog dialogData;
    private ExpandableListView lista_consejos;
    /**
     * Replaced on every refresh and by every draw; the unit buttons push the new type into the
     * current one and set it on the list again.
     */
    private CustomExpandableListAdapter_Energy listAdapter = null;

    /**
     * Keeps the time of day: a fragment built at 10:00 on the 5th starts with fecha at 10:00 on
     * the 4th.
     */
    public FragmentEnergy() {
        Calendar c = Calendar.getInstance();
        c.setTime(fecha);
        c.add(Calendar.DATE, -1);
        fecha = c.getTime();

        InicialitzarControl();
    }

    /**
     * Arguments are an empty Bundle; all state is set up by the constructor and onCreateView.
     */
    public static FragmentEnergy newInstance() {
        FragmentEnergy fragment = new FragmentEnergy();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    /**
     * Sets the shared counter to 0 only when no instance has set it yet, so later instances keep
     * counting from where earlier refreshes stopped.
     */
    private void InicialitzarControl() {
        if (itLlegenda == null)
            itLlegenda = 0;

    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Finds and wires every view, then calls updateViews once, so the first load starts while the
     * view is being created.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Enviamos el evento a analytics
        ((MirubeeApplication)getActivity().getApplication()).sendTracker("Energ\u00eda");

        Inflater = inflater;
        Container = container;
        View view = inflater.inflate(R.layout.fragment_energy, container, false);

        RelativeLayout container_principal = (RelativeLayout) view.findViewById(R.id.container_principal);
        // The root layout takes a fresh id from Utils.getNextIdVista, and the id is kept in
        // iContainerPrincipalID.
        iContainerPrincipalID = Utils.getNextIdVista();
        container_principal.setId(iContainerPrincipalID);

        // Set listener for back button (use icon image as button)
        ImageView icon_back = (ImageView) view.findViewById(R.id.arrow_left);

        // Back arrow steps one period earlier and the forward arrow one period later, in whatever
        // granularity sFormatFecha holds.
        icon_back.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                RemoveFecha();
            }
        });

        // Set listener for forward button
        ImageView icon_next = (ImageView) view.findViewById(R.id.arrow_right);
        icon_next.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                AddFecha();
            }
        });

        HorizontalScrollView horitzontal_scroll_view = (HorizontalScrollView) view.findViewById(R.id.horitzontal_scroll_view);
        // Turns horizontal swipes on the scroller into period changes; the listener returns false,
        // so the scroll view still handles the touch itself.
        horitzontal_scroll_view.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event) {
                int action = MotionEventCompat.getActionMasked(event);

                switch (action) {
                    case (MotionEvent.ACTION_DOWN):
                        // Stored on each press and read again on release; nothing resets it in
                        // between.
                        X_down = event.getX();
                        Utils.Escriure("HorizontalScrollView. onTouch ACTION_DOWN." + "X_down " + X_down);
                        break;
                    case (MotionEvent.ACTION_UP):
                        view.performClick();

                        float x = event.getX();

                        Utils.Escriure("HorizontalScrollView. onTouch ACTION_UP");
                        Utils.Escriure("HorizontalScrollView. onTouch ACTION_UP " + "X_down:" + X_down + " x:" + x);

                        // A drag of more than 30 px to the right goes back a period, more than 30
                        // px to the left goes forward. With X_down 100, a release at 140 is past
                        // 130 and calls RemoveFecha; a release at 120 changes nothing.
                        if (X_down >= 0 && x > X_down + 30) {
                            Utils.Escriure("HorizontalScrollView RemoveFecha");
                            RemoveFecha();
                        } else if (X_down >= 0 && x < X_down - 30) {
                            Utils.Escriure("HorizontalScrollView AddFecha");
                            AddFecha();
                        } else
                            Utils.Escriure("HorizontalScrollView res");
                        break;
                    case (MotionEvent.ACTION_MOVE):
                        // performClick runs on every move event as well as on release.
                        view.performClick();

                        event.getX();

                        Utils.Escriure("HorizontalScrollView. onTouch ACTION_MOVE");
                        break;
                    default:
                        break;
                }


                return false;
            }
        });

        TextViewtotal = (TextView) view.findViewById(R.id.total);
        TextViewtotal.setText("");
        total_unit = (TextView) view.findViewById(R.id.total_unit);
        total_unit.setText("");
        total_tittle = (TextView) view.findViewById(R.id.total_tittle);
        total_tittle.setVisibility(View.INVISIBLE);
        scrollView = (ScrollView) view.findViewById(R.id.scrollView);
        drawable_Energy = (EnergyView) view.findViewById(R.id.drawable_Energy);
        // The host activity's width is handed to the chart view before any data is drawn.
        int iWidth = ((New_Activity)this.getActivity()).getWidth();
        drawable_Energy.setParentWidthActivity(iWidth);
        cont_drawable_Energy = (CustomRelativeLayout) view.findViewById(R.id.cont_drawable_Energy);
        lista_consejos = (ExpandableListView) view.findViewById(R.id.lista_consejos);
        data_picker = (TextView) view.findViewById(R.id.data_picker);
        modo_dia = (TextView) view.findViewById(R.id.modo_dia);
        modo_mes = (TextView) view.findViewById(R.id.modo_mes);
        modo_año = (TextView) view.findViewById(R.id.modo_año);

        // Each period button only sets the granularity; updateViews then restyles all three
        // buttons and reloads.
        modo_dia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sFormatFecha = "d";
                updateViews();
            }
        });
        modo_mes.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sFormatFecha = "m";
                updateViews();
            }
        });
        modo_año.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                sFormatFecha = "y";
                updateViews();
            }
        });
        imgCalendario = (ImageView) view.findViewById(R.id.Calendario);
        imgCalendario.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                MostrarCalendario(view);
            }
        });

        modo_euro = (TextView) view.findViewById(R.id.modo_euro);
        // The currency button shows the user's currency text instead of a fixed label.
        modo_euro.setText(SingletonMirubee.getInstance().getUserCurrency());
        modo_kwh = (TextView) view.findViewById(R.id.modo_kwh);
        // Switching to currency hides the solar panels and restyles the unit buttons before
        // reloading.
        modo_euro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // A tap on the unit already active does nothing, so no extra reload starts.
                if (!type.equals("e")) {
                    leyendaSolar.setVisibility(View.GONE);
                    valorGeneradoSolar.setVisibility(View.GONE);
                    type = "e";
                    modo_euro.setTextColor(getResources().getColor(R.color.white));
                    Utils.mySetBackgroundDrawable(modo_euro, getResources().getDrawable(R.drawable.selector_left_blue));
                    modo_kwh.setTextColor(getResources().getColor(R.color.Text));
                    // Without a selected group three unit buttons show and kWh is the middle one,
                    // so solar keeps the right-end background; with a group solar is hidden and
                    // kWh takes the right-end background.
                    if (SingletonMirubee.getInstance().getGroupSelected() == null) {
                        modo_kwh.setBackgroundColor(getResources().getColor(R.color.White));
                        Utils.mySetBackgroundDrawable(modo_solar, getResources().getDrawable(R.drawable.selector_right_white));
                        modo_solar.setTextColor(getResources().getColor(R.color.Text));
                    } else {
                        Utils.mySetBackgroundDrawable(modo_kwh, getResources().getDrawable(R.drawable.selector_right_white));
                    }

                    // listAdapter is null only before the first onPreExecute has run; setting the
                    // adapter again gives the list the new type before the reload finishes.
                    if (listAdapter != null) {
                        listAdapter.setType(type);
                        lista_consejos.setAdapter(listAdapter);
                    }
                    updateViews();
                }
            }
        });

        modo_kwh.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // Same restyling as the currency button, with kWh highlighted; the reload then
                // divides every value by 1000.
                if (!type.equals("k")) {
                    leyendaSolar.setVisibility(View.GONE);
                    valorGeneradoSolar.setVisibility(View.GONE);
                    type = "k";
                    modo_euro.setTextColor(getResources().getColor(R.color.Text));
                    Utils.mySetBackgroundDrawable(modo_euro, getResources().getDrawable(R.drawable.selector_left_white));
                    modo_kwh.setTextColor(getResources().getColor(R.color.white));
                    if (SingletonMirubee.getInstance().getGroupSelected() == null) {
                        Utils.mySetBackgroundDrawable(modo_kwh, getResources().getDrawable(R.drawable.selector_blue));
                        Utils.mySetBackgroundDrawable(modo_solar, getResources().getDrawable(R.drawable.selector_right_white));
                        modo_solar.setTextColor(getResources().getColor(R.color.Text));
                    } else {
                        Utils.mySetBackgroundDrawable(modo_kwh, getResources().getDrawable(R.drawable.selector_right_blue));
                    }

                    if (listAdapter != null) {
                        listAdapter.setType(type);
                        lista_consejos.setAdapter(listAdapter);
                    }
                    updateViews();
                }
            }
        });

        modo_solar = (TextView) view.findViewById(R.id.modo_solar);
        // The solar button shows a glyph from the bundled icon font, sized 20 dp.
        modo_solar.setText("\ue60e");
        Typeface tf = Typeface.createFromAsset(getActivity().getAssets(), "Pe-icon-7-stroke.ttf");
        modo_solar.setTypeface(tf);
        modo_solar.setTextSize(TypedValue.COMPLEX_UNIT_DIP, 20);
        // Group data has no solar view, so the solar button is hidden and kWh becomes the
        // right-end button.
        if (SingletonMirubee.getInstance().getGroupSelected() != null) {
            modo_solar.setVisibility(View.GONE);
            Utils.mySetBackgroundDrawable(modo_kwh, getResources().getDrawable(R.drawable.selector_right_white));
        }
        modo_solar.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View view) {
                // The unit buttons are restyled and type becomes "s" before the building is
                // checked, so the highlight and type stay on solar even when no reload happens.
                if (!type.equals("s")) {
                    type = "s";
                    modo_euro.setTextColor(getResources().getColor(R.color.Text));
                    Utils.mySetBackgroundDrawable(modo_euro, getResources().getDrawable(R.drawable.selector_left_white));
                    modo_kwh.setTextColor(getResources().getColor(R.color.Text));
                    modo_kwh.setBackgroundColor(getResources().getColor(R.color.white));
                    modo_solar.setTextColor(getResources().getColor(R.color.white));
                    Utils.mySetBackgroundDrawable(modo_solar, getResources().getDrawable(R.drawable.selector_right_blue));

                    if (listAdapter != null) {
                        listAdapter.setType(type);
                        lista_consejos.setAdapter(listAdapter);
                    }

                    // A building whose getIsSolar is the string "true" reloads with the solar
                    // request; any other value swaps the whole container for FragmentSolarEmpty,
                    // and a null building does nothing more.
                    Building building_selected = SingletonMirubee.getInstance().getBuildingSelected(getActivity());

                    if (building_selected != null) {
                        if (building_selected.getIsSolar().equals("true")) {
                            updateViews();
                        } else {
                            // Create solar empty fragment
                            FragmentSolarEmpty fragment = FragmentSolarEmpty.newInstance();
                            FragmentManager fmanager = getFragmentManager();
                            FragmentTransaction ftransactions = fmanager.beginTransaction();

                            // Replace fragment solar empty on fragment energy
                            ftransactions.replace(R.id.container, fragment);

                            ftransactions.commit();
                        }
                    }
                }
            }
        });

        // Both solar panels stay hidden until a solar result has a non-zero generated value.
        leyendaSolar = (LinearLayout) view.findViewById(R.id.llLeyendaSolar);
        leyendaSolar.setVisibility(View.GONE);
        valorGeneradoSolar = (LinearLayout) view.findViewById(R.id.llValorGeneradoSolar);
        valorGeneradoSolar.setVisibility(View.GONE);

        arrowDown = (TextView) view.findViewById(R.id.tvArrowdown);
        arrowUp = (TextView) view.findViewById(R.id.tvArrowup);
        balanza = (TextView) view.findViewById(R.id.tvBalanza);
        tvBalance = (TextView) view.findViewById(R.id.tvBalance);
        tvEnergiaComprada = (TextView) view.findViewById(R.id.tvEnergiaComprada);
        tvEnergiaExportada = (TextView) view.findViewById(R.id.tvEnergiaExportada);
        tvValorGenerado = (TextView) view.findViewById(R.id.tvValorGenerado);
        tvBalanceEconomico = (TextView) view.findViewById(R.id.tvBalanceEconomico);

        // Labels are upper-cased from the string resources.
        tvValorGenerado.setText(getResources().getString(R.string.valorGenerado).toUpperCase());
        tvBalanceEconomico.setText(getResources().getString(R.string.balanceEconomico).toUpperCase());

        // The arrow and balance labels are glyphs from the bundled icon font, not images.
        Typeface tf2 = Typeface.createFromAsset(getActivity().getAssets(), "fontawesome-webfont.ttf");
        arrowDown.setText("\uf063");
        arrowDown.setTypeface(tf2);
        arrowUp.setText("\uf062");
        arrowUp.setTypeface(tf2);
        balanza.setText("\uf24e");
        balanza.setTypeface(tf2);

        // First load for yesterday, by day, in currency.
        updateViews();

        return view;
    }

    /**
     * Reports the fragment's own isVisible state.
     */
    public boolean IsFragmentVisible()
    {
        return this.isVisible();
    }

    /**
     * Opens a date picker on the current fecha; any exception while building or showing it is
     * swallowed and leaves the date unchanged.
     */
    private void MostrarCalendario(View view) {
        try {
            Calendar c = Calendar.getInstance();
            c.setTime(fecha);

            if (dialogData == null) {
                dialogData = new DatePickerDialog(view.getContext(), new PickDate(), c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            }
            // Runs on every open, so a reused dialog shows fecha and not the last date picked.
            dialogData.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH), c.get(Calendar.DAY_OF_MONTH));
            dialogData.show();
        } catch (Exception e) {
        }
    }

    /**
     * Applies a picked date and reloads.
     */
    private class PickDate implements DatePickerDialog.OnDateSetListener {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day) {
            view.updateDate(year, month, day);

            // The new calendar starts at the current moment and only day, month and year are
            // replaced, so the time of day is the moment of picking. Month is 0-based in both
            // DatePicker and Calendar, so it passes through unchanged.
            Calendar c = new GregorianCalendar();
            c.set(Calendar.DATE, day);
            c.set(Calendar.MONTH, month);
            c.set(Calendar.YEAR, year);

            fecha = c.getTime();
            // The dialog is hidden, not dismissed, so the same instance can be shown again.
            dialogData.hide();
            updateViews();
        }
    }

    /**
     * Moves fecha forward one day, month or year. Calendar.add clamps the day, so the 31st of
     * January plus a month gives the last day of February.
     */
    private void AddFecha() {
        Calendar c = new GregorianCalendar();
        c.setTime(fecha);

        if (sFormatFecha.equals("d"))
            c.add(Calendar.DATE, 1);
        else if (sFormatFecha.equals("m"))
            c.add(Calendar.MONTH, 1);
        else if (sFormatFecha.equals("y"))
            c.add(Calendar.YEAR, 1);

        fecha = c.getTime();
        updateViews();
    }

    /**
     * Moves fecha back one unit; the 31st of March minus a month also lands on the last day of
     * February.
     */
    private void RemoveFecha() {
        Calendar c = new GregorianCalendar();
        c.setTime(fecha);

        if (sFormatFecha.equals("d"))
            c.add(Calendar.DATE, -1);
        else if (sFormatFecha.equals("m"))
            c.add(Calendar.MONTH, -1);
        else if (sFormatFecha.equals("y"))
            c.add(Calendar.YEAR, -1);

        fecha = c.getTime();
        updateViews();
    }

    /**
     * Highlights the active period button and writes fecha into the header with a pattern matching
     * the granularity.
     */
    private void ActualizarCabeceraSegunTipo() {
        SimpleDateFormat sdf;

        // "y" shows only the year and "m" month and year; any other value falls through to the
        // full day pattern.
        if (sFormatFecha.equals("y")) {
            sdf = new SimpleDateFormat("yyyy");

            modo_dia.setTextColor(getResources().getColor(R.color.Text));
            Utils.mySetBackgroundDrawable(modo_dia, getResources().getDrawable(R.drawable.selector_left_white));

            modo_mes.setTextColor(getResources().getColor(R.color.Text));
            Utils.mySetBackgroundDrawable(modo_mes, getResources().getDrawable(R.drawable.selector_white));

            modo_año.setTextColor(getResources().getColor(R.color.white));
            Utils.mySetBackgroundDrawable(modo_año, getResources().getDrawable(R.drawable.selector_right_blue));
        } else if (sFormatFecha.equals("m")) {
            sdf = new SimpleDateFormat("MM/yyyy");

            modo_dia.setTextColor(getResources().getColor(R.color.Text));
            Utils.mySetBackgroundDrawable(modo_dia, getResources().getDrawable(R.drawable.selector_left_white));

            modo_mes.setTextColor(getResources().getColor(R.color.white));
            Utils.mySetBackgroundDrawable(modo_mes, getResources().getDrawable(R.drawable.selector_blue));

            modo_año.setTextColor(getResources().getColor(R.color.Text));
            Utils.mySetBackgroundDrawable(modo_año, getResources().getDrawable(R.drawable.selector_right_white));
        } else {
            sdf = new SimpleDateFormat("dd/MM/yyyy");

            modo_dia.setTextColor(getResources().getColor(R.color.white));
            Utils.mySetBackgroundDrawable(modo_dia, getResources().getDrawable(R.drawable.selector_left_blue));

            modo_mes.setTextColor(getResources().getColor(R.color.Text));
            Utils.mySetBackgroundDrawable(modo_mes, getResources().getDrawable(R.drawable.selector_white));

            modo_año.setTextColor(getResources().getColor(R.color.Text));
            Utils.mySetBackgroundDrawable(modo_año, getResources().getDrawable(R.drawable.selector_right_white));
        }

        String sFecha = sdf.format(fecha);
        data_picker.setText(sFecha);
    }

    /**
     * Every call starts a new task even while one is still running; each task takes its own run
     * number, and later draws clear by that number.
     */
    public void updateViews() {
        ActualizarCabeceraSegunTipo();

        UpdateData up = new UpdateData();
        up.execute();
    }

    /**
     * Loads and draws one refresh. onPreExecute clears the chart and list on the UI thread,
     * doInBackground only fetches into resultat, and onPostExecute parses and draws.
     */
    private class UpdateData extends AsyncTask<Void, Integer, Void> {
        SimpleDateFormat sdf;
        String sFecha;
        JSONObject resultat;
        /**
         * This run's number, taken from the shared counter in onPreExecute and passed to every
         * legend clear and add.
         */
        int itLlegendaExecucio;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // When the settings_language string is "ar" the date is formatted with the Spanish
            // locale instead of the default one.
            if (!getResources().getString(R.string.settings_language).equalsIgnoreCase("ar"))
            {
                sdf = new SimpleDateFormat("yyyy-MM-dd");
            } else
            {
                sdf = new SimpleDateFormat("yyyy-MM-dd", new Locale("es"));
            }

            sFecha = sdf.format(fecha);

            openLoading();

            // Pre-increment, so the first run gets 1 and each run a number higher than any earlier
            // one.
            itLlegendaExecucio = ++itLlegenda;

            // Legends from earlier runs are cleared before the new data arrives.
            if (cont_drawable_Energy instanceof CustomRelativeLayout)
                cont_drawable_Energy.ClearCustomViews(itLlegendaExecucio);

            if (drawable_Energy != null) {
                // Null shares and colours empty the chart until onPostExecute sets new ones.
                drawable_Energy.setEnergy(null, null);
                drawable_Energy.invalidate();
            }

            List<ModelEnergyGroup> groupList = new ArrayList<ModelEnergyGroup>();
            HashMap<Integer, List<ModelEnergyChild>> childList = new HashMap<Integer, List<ModelEnergyChild>>();

            Resources res = getResources();
            // An empty adapter empties the list while the request runs.
            listAdapter = new CustomExpandableListAdapter_Energy(getActivity(), res, groupList, childList, fecha, sFormatFecha);
            listAdapter.setType(type);
            lista_consejos.setAdapter(listAdapter);
            Utils.setListViewHeightBasedOnChildren(lista_consejos);
        }

        /**
         * Runs off the main thread and reads type, sFormatFecha and fecha as they are at that
         * moment. A null result later shows the load-error message.
         */
        @Override
        protected Void doInBackground(Void... voids) {
            Utils.Escriure("FragmentEnergy doInBackground - getDistributionDataByPeriod");
            Group group = SingletonMirubee.getInstance().getGroupSelected();

            if (group != null) {
                // The boolean is true only in currency mode. A selected group always uses the
                // group request, even when type is "s".
                resultat = GroupController.getDistributionDataByPeriod(group, type.equals("e"), sFormatFecha, fecha, null);
            } else {
                // En caso de ser solar lanzamos GET para obtener el valor económico y solar.
                if (type.equals("s")) {
                    // The solar request receives type.equals("e"), which is always false on this
                    // branch.
                    resultat = BuildingController.getDistributionSolarDataByPeriod(getActivity(), type.equals("e"), sFormatFecha, fecha, null);
                } else {
                    resultat = BuildingController.getDistributionDataByPeriod(getActivity(), type.equals("e"), sFormatFecha, fecha, null);
                }
            }

            return null;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);

            // When IsVisible is false nothing is drawn and closeLoading is not called; only the
            // scroll to the top still runs.
            if (IsVisible) {
                closeLoading();

                // The container size is read here, after loading, and kept; legend positions all
                // depend on it.
                if (iWidth_cont == 0 || iHeight_cont == 0)
                {
                    if (cont_drawable_Energy instanceof CustomRelativeLayout) {
                        iHeight_cont = cont_drawable_Energy.getCustomHeight();
                        iWidth_cont = cont_drawable_Energy.getCustomWidth();
                    } else {
                        iHeight_cont = cont_drawable_Energy.getHeight();
                        iWidth_cont = cont_drawable_Energy.getWidth();
                    }
                }

                if (resultat != null) {
                    JSONArray headers = resultat.optJSONArray("headers");

                    // A non-empty headers array means per-appliance data; without one only the
                    // solar economic branch can draw anything.
                    if (headers != null && headers.length() > 0) {
                        JSONArray arr_data = resultat.optJSONArray("data");
                        boolean bContieneSolar = false;
                        // The shares take no solar slot, so the legends read the headers without it.
                        JSONArray headersSinSolar = new JSONArray();

                        // Walks the data length, reading the header at the same index, to find
                        // whether a solar_panel entry exists and to build the header list without
                        // it.
                        for (int i = 0; i < arr_data.length(); i++) {
                            String applianceCode = headers.optString(i);
                            ApplianceType applianceType = SingletonMirubee.getInstance().applianceTypes.get(applianceCode);

                            if (applianceType.applianceTypeId.equals("solar_panel")) {
                                bContieneSolar = true;
                            } else {
                                headersSinSolar.put(applianceCode);
                            }
                        }

                        // total sums the appliance slots, total_general holds the general meter
                        // and total_solar the solar entries.
                        float total_outlets = 0, total_general = 0, total = 0, total_solar = 0;
                        boolean bHayGeneral = false;
                        float[] arr_porcientos = null;

                            // There is one slot per header but the solar_panel one. General never
                            // takes a slot, which leaves room for the "other" slot added after the
                            // loop, so "other" is the last slot, where Draw_HayDatos reads it.
                            // Slots that are never written stay 0.
                            arr_porcientos = new float[bContieneSolar ? arr_data.length() - 1 : arr_data.length()];
                            int it_porcientos = 0;

                            for (int index = 0; index < arr_data.length(); index++) {
                                String sApplianceTypeCode = headers.optString(index);
                                ApplianceType applianceType = SingletonMirubee.getInstance().applianceTypes.get(sApplianceTypeCode);

                                if (!applianceType.applianceTypeId.equals("solar_panel")) {
                                    // The general meter fills no slot; its value is kept to work
                                    // out the "other" share after the loop.
                                    if (applianceType.applianceTypeId.equals("general")) { // total_general, hay q guardarlo para despues calcular lo atribuido a "Otros"
                                        JSONArray arr_energia = arr_data.optJSONArray(index);

                                        if (arr_energia != null) {
                                            total_general = 0.0f;

                                            try {
                                                // Only the first value of each data array is used;
                                                // on failure the value stays 0.
                                                total_general = MyGetFloat(arr_energia, 0);
                                            } catch (Exception ex) {

                                            }

                                            // Outside currency mode values are divided by 1000, so
                                            // 2500 becomes 2.5.
                                            if (!type.equals("e")) {
                                                total_general /= 1000.0f;
                                            }

                                            Utils.Escriure("FragmentEnergy onPostExecute total_general: " + total_general);
                                            bHayGeneral = true;
                                        }
                                    } else { // Hay q ir acumulando los totales para al final coger el valor total_general y restarle "total".
                                        JSONArray arr_energia = arr_data.optJSONArray(index);

                                        if (arr_energia != null) {
                                            total_outlets = 0.0f;

                                            try {
                                                total_outlets = MyGetFloat(arr_energia, 0); // En momentos de fallo contendrá un integer.
                                            } catch (Exception ex) {

                                            }

                                            if (!type.equals("e")) {
                                                total_outlets /= 1000.0f;
                                            }

                                            Utils.Escriure("FragmentEnergy onPostExecute currentValue: " + total_outlets);
                                            // Each non-general, non-solar entry fills the next
                                            // slot in header order and adds to total.
                                            arr_porcientos[it_porcientos++] = total_outlets;
                                            total += total_outlets;
                                        }
                                    }
                                } else
                                    {
                                        JSONArray arr_energia = arr_data.optJSONArray(index);
                                        if (arr_energia != null) {
                                            total_outlets = 0.0f;

                                            try {
                                                total_outlets = MyGetFloat(arr_energia, 0); // En momentos de fallo contendrá un integer.
                                            } catch (Exception ex) {

                                            }

                                            if (!type.equals("e")) {
                                                total_outlets /= 1000.0f;
                                            }

                                            // Solar entries fill no slot and only add to
                                            // total_solar.
                                            total_solar += total_outlets;
                                        }
                                    }
                            }

                            // Worked case in currency: headers general, fridge, solar_panel, tv
                            // with values 10, 3, 2, 4 give a 3-slot array, fridge 3 and tv 4 with
                            // total 7, total_general 10 and total_solar 2, so "other" is 10 - 7 -
                            // 2 = 1.
                            if (bHayGeneral) {
                                // When the appliances already sum to at least the general meter,
                                // "other" is 0.
                                if (total_general > total)
                                    arr_porcientos[it_porcientos++] = total_general - total - total_solar;
                                else
                                    arr_porcientos[it_porcientos++] = 0f;
                            }

                        // The total shown is the general meter minus solar, 8 in the case above;
                        // with no general meter it is 0 minus solar.
                        Draw_HayDatos(headersSinSolar, arr_porcientos, (total_general - total_solar), type, getResources(), getActivity(), itLlegendaExecucio, bHayGeneral);
                    } else {
                        // Without headers, only the solar mode reads economic_balance and
                        // generated_value; other modes show "no data".
                        if (type.equals("s")) {
                            if (resultat != null && resultat.length() > 0) {
                                JSONObject obj_EconomicBalance = resultat.optJSONObject("economic_balance");
                                // Each value is rounded to 2 decimals before any sum or difference
                                // is taken.
                                float balanceCompra = Utils.myRound(MyGetFloatSimple(obj_EconomicBalance, "purchased_energy"), 2);
                                float balanceVenta = Utils.myRound(MyGetFloatSimple(obj_EconomicBalance, "exported_energy"), 2);

                                JSONObject obj_GeneratedEnergy = resultat.optJSONObject("generated_value");
                                float generadoAutoconsumo = Utils.myRound(MyGetFloatSimple(obj_GeneratedEnergy, "self_consumption"), 2);
                                float generadoVenta = Utils.myRound(MyGetFloatSimple(obj_GeneratedEnergy, "exported_energy"), 2);
                                float totalGenerated = generadoAutoconsumo + generadoVenta;

                                // Two slices: self-consumed value first, exported value second;
                                // Draw_HayDatos relies on this order for its colours.
                                float arr_porcientos_solar [] = new float[2];
                                arr_porcientos_solar[0] = generadoAutoconsumo;
                                arr_porcientos_solar[1] = generadoVenta;

                                String userCurrency = SingletonMirubee.getInstance().getUserCurrency();

                                tvEnergiaComprada.setText(balanceCompra + userCurrency);
                                tvEnergiaExportada.setText(balanceVenta + userCurrency);
                                // Balance is purchased minus exported: 12.5 purchased and 4.25
                                // exported show 8.25 followed by the currency.
                                tvBalance.setText(String.valueOf(Utils.myRound(balanceCompra - balanceVenta, 2)) + userCurrency);

                                // When both generated values are 0 no chart is drawn and both
                                // solar panels are hidden.
                                if (arr_porcientos_solar[0] == 0f && arr_porcientos_solar[1] == 0f)
                                {
                                    Draw_NoHayDatos(getResources(), getActivity(), itLlegendaExecucio, false);

                                    leyendaSolar.setVisibility(View.GONE);
                                    valorGeneradoSolar.setVisibility(View.GONE);
                                } else {
                                    // The chart total is the sum of both generated values, and the
                                    // general flag is false, so no "other" slot is involved.
                                    Draw_HayDatos(headers, arr_porcientos_solar, totalGenerated, type, getResources(), getActivity(), itLlegendaExecucio, false);

                                    leyendaSolar.setVisibility(View.VISIBLE);
                                    valorGeneradoSolar.setVisibility(View.VISIBLE);
                                }

                            } else {
                                Draw_NoHayDatos(getResources(), getActivity(), itLlegendaExecucio, false);
                            }

                        } else {
                            Draw_NoHayDatos(getResources(), getActivity(), itLlegendaExecucio, false);
                        }
                    }
                } else {
                    // A null result passes true, which selects the load-error message unless the
                    // tariff message takes precedence.
                    Draw_NoHayDatos(getResources(), getActivity(), itLlegendaExecucio, true);
                }
            }

            // Scrolls back to the top after every refresh, including ones that drew nothing.
            scrollView.fullScroll(ScrollView.FOCUS_UP);
        }
    }

    /**
     * Reads a JSON number as float: a Double is narrowed, and when that cast fails the value is
     * read as an Integer, so 12 becomes 12.0f. An index past the end gives 0.
     */
    private static float MyGetFloat(JSONArray arr, int index) {
        float dRetorno = 0.0f;

        try {
            dRetorno = (float)(double)(Double)arr.get(index);
        } catch (Exception ex) {
            try {
                dRetorno = (int) arr.get(index);
            } catch (JSONException jEx) {

            }
        }

        return  dRetorno;
    }

    /**
     * Same Double-then-Integer reading for a named field of a JSON object.
     */
    private static float MyGetFloatSimple(JSONObject obj, String sName) {
        float dRetorno = 0.0f;

        try {
            dRetorno = (float)(double)(Double)obj.opt(sName);
        } catch (Exception ex) {
            dRetorno = (int) obj.opt(sName);
        }

        return  dRetorno;
    }

    /**
     * Fills the total text, draws the ring and places one legend per non-zero share.
     * bCalcularGeneral means keyList still holds the general header and the last share is "other".
     */
    private void Draw_HayDatos(JSONArray keyList, float[] arr_porcientos, float total, String sType, Resources res, Activity activity, int itLlegendaExecucio, boolean bCalcularGeneral) {
        // Keeps one decimal: 8.04 becomes 80.4 after scaling, rounds to 80 and shows as 8.0. Solar
        // mode rounds the raw total to 2 decimals instead.
        double totalRedondeado = Math.round(total * 10.0) / 10.0;

        // Currency and solar show the user's currency as the unit; kWh mode shows "kWh".
        if (sType.equals("e")) {
            String userCurrency = SingletonMirubee.getInstance().getUserCurrency();
            TextViewtotal.setText(totalRedondeado + "");
            total_unit.setText(userCurrency);
        } else if (sType.equals("s")){
            String userCurrency = SingletonMirubee.getInstance().getUserCurrency();
            TextViewtotal.setText(Utils.myRound(total, 2) + "");
            total_unit.setText(userCurrency);
        } else {
            TextViewtotal.setText("" + totalRedondeado);
            total_unit.setText("kWh");
        }
        total_tittle.setVisibility(View.VISIBLE);

        // Legend angles are in half-turns and start at 0.5; each drawn slice moves the start back
        // by its size.
        float angle1 = 0.5f;
        float[] arr_rad = Utils.scaleRadiant(arr_porcientos);
        int arr_porcientos_scaled[] = Utils.scaledTantoPorCiento(arr_porcientos, total);
        int intArrsplitSinZeros = 0;

        // Counts the non-zero shares, because only those get a legend and so set the size of the
        // legend rectangle array.
        for (int cont = 0; cont < arr_porcientos.length; cont++)
        {
            if (arr_porcientos[cont] != 0)
                intArrsplitSinZeros++;
        }

        float[] arr_porcientos_sinZeros = new float[intArrsplitSinZeros];
        for (int cont = 0, contLey = 0; cont < arr_porcientos.length; cont++)
        {
            if (arr_porcientos[cont] != 0)
                arr_porcientos_sinZeros[contLey++] = arr_porcientos[cont];
        }

        Utils.Escriure("FragmentEnergy Draw_HayDatos senseZero: " + intArrsplitSinZeros);
        Rect[] arrLegend = new Rect[arr_porcientos_sinZeros.length];

        // Limpieza de leyendas
        if (cont_drawable_Energy instanceof CustomRelativeLayout)
            cont_drawable_Energy.ClearCustomViews(itLlegendaExecucio);

        // Radius at which legends sit: half the container width minus one legend width.
        int iPos = (int) (iWidth_cont / 2 - res.getDimension(R.dimen.legend_w));

        List<ModelEnergyGroup> groupList = new ArrayList<ModelEnergyGroup>();
        HashMap<Integer, List<ModelEnergyChild>> childList = new HashMap<Integer, List<ModelEnergyChild>>();

        // Sized to every share, so zero shares keep colour 0 at their index.
        int[] arr_colores = new int[arr_porcientos.length];

        if (!sType.equals("s")) {
            boolean bSaltarGeneral = false;
            boolean bValoresValidos = true;
            // indexArrLey counts only legends actually placed, while index follows the shares.
            for (int index = 0, indexArrLey = 0; index < arr_porcientos.length; index++) {
                // Con general, su posición en keyList se salta y la última posición de arr_porcientos corresponde a "otros"
                String sApplianceCode = "";

                // With the general flag, keys after the general one are read one position later
                // and the last share is "other". For keys fridge, general, tv and shares 3, 4, 1:
                // index 0 is fridge, index 1 finds general and uses tv, index 2 is "other".
                if (!bCalcularGeneral)
                    sApplianceCode = keyList.optString(index);
                else
                    {
                        if (index == arr_porcientos.length - 1) // Estamos dibujando la última posicion del query que va meter el valor "otros"
                        {
                            sApplianceCode = "other";
                        } else {
                            if (bSaltarGeneral)
                                sApplianceCode = keyList.optString(index + 1);
                            else {
                                sApplianceCode = keyList.optString(index);
                                if (SingletonMirubee.getInstance().applianceTypes.get(sApplianceCode).applianceTypeId.equals("general")) {
                                    bSaltarGeneral = true;
                                    sApplianceCode = keyList.optString(index + 1);
                                }
                            }
                        }
                    }

                ApplianceType applianceType = SingletonMirubee.getInstance().applianceTypes.get(sApplianceCode);

                if (!applianceType.applianceTypeId.equals("solar_panel")) {
                    // A NaN share stops the loop and leaves the chart and list as they were, since
                    // bValoresValidos stays false.
                    if (Float.isNaN(arr_porcientos[index]))
                    {
                        bValoresValidos = false;
                        break;
                    }

                    String sColor = applianceType.color;
                    String sImageAppliance = applianceType.icon;

                    // A slice with zero angle gets no colour and no legend but still has a list
                    // row.
                    if (arr_rad[index] != 0.0f) {
                        // The legend sits at the middle of its slice: start angle minus half the
                        // slice.
                        float iAnguloLegend = angle1 - (arr_rad[index] / 2);
                        arr_colores[index] = Color.parseColor(sColor);

                        if (indexArrLey < arrLegend.length) {
                            arrLegend[indexArrLey] = AddLegend(Inflater, Container, res, iWidth_cont, iHeight_cont, iPos, iAnguloLegend, arr_porcientos_scaled[index], arr_colores[index], sImageAppliance, itLlegendaExecucio, arrLegend, indexArrLey);
                            indexArrLey++;
                        }

                        angle1 -= arr_rad[index];
                    }
                    // The last share's row is marked as the last one.
                    ModelEnergyGroup item = new ModelEnergyGroup(index, arr_porcientos[index], arr_porcientos_scaled[index], sImageAppliance, sColor, (((index+1) == arr_porcientos.length) ? true : false));
                    groupList.add(index, item);

                    List<ModelEnergyChild> sabias_que = new ArrayList<ModelEnergyChild>();

                    childList.put(index, sabias_que);
                }
            }

            if (bValoresValidos) {
                if (drawable_Energy != null) {
                    // Chart and list change only when every share was a number.
                    float[] arr_grados = Utils.scaleDegree(arr_porcientos);
                    drawable_Energy.setEnergy(arr_grados, arr_colores);
                    drawable_Energy.invalidate();
                }

                listAdapter = new CustomExpandableListAdapter_Energy(activity, res, groupList, childList, fecha, sFormatFecha);
                listAdapter.setType(sType);
                lista_consejos.setAdapter(listAdapter);
                Utils.setListViewHeightBasedOnChildren(lista_consejos);
            }
        } else {
            // Solar mode has exactly two slices, coloured as purchased and exported energy by
            // position.
            arr_colores[0] = getResources().getColor(R.color.PurchasedEnergy);
            arr_colores[1] = getResources().getColor(R.color.ExportedEnergy);

            if (arr_rad[0] != 0.0f) {
                // The legend value is the scaled share times total, truncated to an int; AddLegend
                // divides it by 100 for the currency text.
                arrLegend[0] = AddLegend(Inflater, Container, res, iWidth_cont, iHeight_cont, iPos, angle1 - (arr_rad[0] / 2), (int) (arr_porcientos_scaled[0] * total), arr_colores[0], null, itLlegendaExecucio, arrLegend, 0);
            }

            // arrLegend has a slot only for each non-zero share, so the exported legend takes the last.
            if (arr_rad[1] != 0.0f) {
                arrLegend[arrLegend.length - 1] = AddLegend(Inflater, Container, res, iWidth_cont, iHeight_cont, iPos, angle1 - (arr_rad[1] / 2), (int) (arr_porcientos_scaled[1] * total), arr_colores[1], null, itLlegendaExecucio, arrLegend, arrLegend.length - 1);
            }

            if (drawable_Energy != null) {
                float[] arr_grados = Utils.scaleDegree(arr_porcientos);
                drawable_Energy.setEnergy(arr_grados, arr_colores);
                drawable_Energy.invalidate();
            }

            listAdapter = new CustomExpandableListAdapter_Energy(activity, res, groupList, childList, fecha, sFormatFecha);
            listAdapter.setType(sType);
            lista_consejos.setAdapter(listAdapter);
            Utils.setListViewHeightBasedOnChildren(lista_consejos);
        }
    }

    /**
     * Clears the total and puts one message in the middle of the chart container, then empties the
     * list. Any exception, a null building included, ends it with only a log line.
     */
    private void Draw_NoHayDatos(Resources res, Activity activity, int itLlegendaExecucio, boolean errCargaDatos) {
        try {
            TextViewtotal.setText("");
            total_unit.setText("");
            total_tittle.setVisibility(View.INVISIBLE);

            int iPosXEnergy = iWidth_cont /2;
            int iPosYEnergy = iHeight_cont /2;

            View inflatedView = Inflater.inflate(R.layout.legend_energy, Container, false);
            // Find the image TextView and hide it
            TextView txtView_image = (TextView) inflatedView.findViewById(R.id.ImageLegend);
            txtView_image.setVisibility(View.GONE);

            TextView txtView_Value = (TextView) inflatedView.findViewById(R.id.TextLegend);
            String sValorToShow = res.getString(R.string.no_hay_datos);

            /* Definición valor a mostrar si no tengo datos */
            Building obj_building = SingletonMirubee.getInstance().getBuildingSelected(getActivity());

            // A base tariff of "false" wins over the load-error flag; with neither, the plain "no
            // data" text stays.
            if (obj_building.getBase_tariff_id().equals("false")) {
                sValorToShow = res.getString(R.string.definirTarifaParaSolar);
            } else if (errCargaDatos) {
                sValorToShow = res.getString(R.string.errorCargandoDatos);
            }

            txtView_Value.setText(sValorToShow);

            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);

            Rect bounds = new Rect();
            TextPaint textPaint = txtView_Value.getPaint();
            // Centres the text on its measured width: a container centre of 300 and text 120 px
            // wide give a left margin of 240.
            textPaint.getTextBounds(sValorToShow,0,sValorToShow.length(),bounds);
            int iHalfTextWidth = bounds.width() / 2;

            // The top edge sits on the vertical centre, so the text hangs just below the middle.
            params.topMargin = iPosYEnergy;
            params.leftMargin = iPosXEnergy - iHalfTextWidth;
            Utils.Escriure("FragmentEnergy Draw_NoHayDatos.1");
            if (cont_drawable_Energy instanceof CustomRelativeLayout) {
                cont_drawable_Energy.AddCustomView(inflatedView, params, itLlegendaExecucio);
                Utils.Escriure("FragmentEnergy Draw_NoHayDatos.2");
            }
            Utils.Escriure("FragmentEnergy Draw_NoHayDatos.3");
            List<ModelEnergyGroup> groupList = new ArrayList<ModelEnergyGroup>();
            HashMap<Integer, List<ModelEnergyChild>> childList = new HashMap<Integer, List<ModelEnergyChild>>();

            listAdapter = new CustomExpandableListAdapter_Energy(activity, res, groupList, childList, fecha, sFormatFecha);
            listAdapter.setType(type);
            lista_consejos.setAdapter(listAdapter);
            Utils.setListViewHeightBasedOnChildren(lista_consejos);
        } catch (Exception ex ) {
            Utils.Escriure("FragmentEnergy Draw_NoHayDatos ex. " + ex.toString());
        }
    }

    /**
     * Places one legend on the ring at the given angle, pushes it away from the previously placed
     * legend when they overlap, and returns its final rectangle for the next call to compare
     * against. Any exception is swallowed and the rectangle reached so far is returned, null if
     * none was built.
     */
    private Rect AddLegend(LayoutInflater inflater, ViewGroup container, Resources res, int iWidth_cont, int iHeight_cont, int iPos, float iAnguloLegend, Integer iPorcentaje, int iColor, String sImageAppliance, int itLlegendaExecucio, Rect[] arrPosicionLegendas, int index) {
        // Adds a quarter turn to the slice angle, so 0 points straight down and the value grows
        // toward the right side.
        iAnguloLegend += 0.5f;
        Rect rectLegendaPintada = null;

        try {
            // In solar mode the exported legend is mirrored to the other side of the vertical
            // axis.
            if (type.equals("s") && iColor == getResources().getColor(R.color.ExportedEnergy)) {
                iAnguloLegend = -iAnguloLegend;
            }

            Utils.Escriure("FragmentEnergy AddLegend angulo: " + iAnguloLegend);

            // Point on a circle of radius iPos around the container centre. At angle 0.75 with
            // radius 200, sin and cos are about 0.707 and -0.707, giving 141 px right of and 141
            // px above the centre.
            int h = (iWidth_cont / 2) + (int) (iPos * Math.sin(Math.PI * iAnguloLegend));
            int v = (iHeight_cont / 2) + (int) (iPos * Math.cos(Math.PI * iAnguloLegend));

            View inflatedView = inflater.inflate(R.layout.legend_energy, container, false);
            TextView txtView_image = (TextView) inflatedView.findViewById(R.id.ImageLegend);

            txtView_image.setText(sImageAppliance);

            TextView txtView_Value = (TextView) inflatedView.findViewById(R.id.TextLegend);
            if (type.equals("s")) {
                // Solar mode shows the value divided by 100 with a euro sign, so 1234 shows
                // 12.34€; other modes show a whole percentage.
                txtView_Value.setText((iPorcentaje / 100f) + "€");
            } else {
                txtView_Value.setText(iPorcentaje.toString() + "%");
            }

            int legend_w = (int) res.getDimension(R.dimen.legend_w);
            int legend_h = (int) res.getDimension(R.dimen.legend_h);
            RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(legend_w, legend_h);

            // Normalises the angle into 0 to 2 half-turns: -0.25 becomes 1.75 and 2.5 becomes 0.5.
            while (iAnguloLegend < 0f) {
                iAnguloLegend += 2f;
            }

            if (iAnguloLegend > 2) iAnguloLegend = iAnguloLegend % 2;

            // The legend box is anchored by the corner facing the centre, so it extends away from
            // the ring: right and down, right and up, left and up, or left and down.
            if (iAnguloLegend <= 0.5f) {
                Utils.Escriure("FragmentEnergy AddLegend angulo: " + iAnguloLegend + " Cuadrante Bottom-Right");
                params.topMargin = v;
                params.leftMargin = h;
            } else if (iAnguloLegend <= 1.0f) {
                Utils.Escriure("FragmentEnergy AddLegend angulo: " + iAnguloLegend + " Cuadrante Top-Right");
                params.topMargin = v - legend_h;
                params.leftMargin = h;
            } else if (iAnguloLegend <= 1.5f) {
                Utils.Escriure("FragmentEnergy AddLegend angulo: " + iAnguloLegend + " Cuadrante Top-Left");
                params.topMargin = v - legend_h;
                params.leftMargin = h - legend_w;
            } else { // iAnguloLegend < 2.0f
                Utils.Escriure("FragmentEnergy AddLegend angulo: " + iAnguloLegend + " Cuadrante Bottom-Left");
                params.topMargin = v;
                params.leftMargin = h - legend_w;
            }

            // Rectangle in container coordinates, used for the overlap test and returned to the
            // caller.
            rectLegendaPintada = new Rect(params.leftMargin, params.topMargin, params.leftMargin + legend_w, params.topMargin + legend_h);
            // Se compara con la leyenda pintada justo antes
            if (index > 0) {
                Rect rectPrimeraPintada = arrPosicionLegendas[index - 1];
                int it_Max_colisiones = 0;

                while (collision(rectLegendaPintada, rectPrimeraPintada) && it_Max_colisiones < 60) {
                    // Desplazar la leyenda hasta que deje de solapar con la anterior.
                    if (iAnguloLegend <= 0.5f) {
                        // Bottom Right
                        params.topMargin = ((params.bottomMargin + 2) > iHeight_cont) ? (params.topMargin) : (params.topMargin + 2);
                        params.leftMargin = ((params.rightMargin + 1) > iWidth_cont) ? (params.leftMargin) : (params.leftMargin + 1);
                    } else if (iAnguloLegend <= 1.0f) {
                        // TOP RIGHT
                        params.topMargin++;
                        params.leftMargin = ((params.rightMargin + 2) > iWidth_cont) ? (params.leftMargin) : (params.leftMargin + 2);
                    } else if (iAnguloLegend <= 1.5f) {
                        // TOP LEFT
                        params.topMargin = ((params.topMargin - 1) < 0) ? 0 : (params.topMargin - 1);
                        params.leftMargin = ((params.leftMargin - 2) < 0) ? 0 : (params.leftMargin - 2);
                    } else { // iAnguloLegend < 2.0f
                        // BOTTOM LEFT
                        params.topMargin--;
                        params.leftMargin = ((params.leftMargin - 2) < 0) ? 0 : (params.leftMargin - 2);
                    }

                    rectLegendaPintada = new Rect(params.leftMargin, params.topMargin, params.leftMargin + legend_w, params.topMargin + legend_h);
                    it_Max_colisiones++;
                }

            }

            if (cont_drawable_Energy instanceof CustomRelativeLayout)
                cont_drawable_Energy.AddCustomView(inflatedView, params, itLlegendaExecucio);
        } catch (Exception ex) {

        }

        return rectLegendaPintada;
    }

    /**
     * Two rectangles collide when their horizontal ranges and their vertical ranges both overlap,
     * edges included: left and right pairs 0 to 10 and 10 to 20 already collide in X.
     */
    private static boolean collision(final Rect rectLegendaPintada, final Rect rectPrimeraPintada) {
        boolean bCollisionEnX = false;
        boolean bCollisionEnY = false;

        if ((rectPrimeraPintada.left >= rectLegendaPintada.left && rectPrimeraPintada.left <= rectLegendaPintada.right)
                || (rectLegendaPintada.left >= rectPrimeraPintada.left && rectLegendaPintada.left <= rectPrimeraPintada.right))
                bCollisionEnX = true;

        if ((rectPrimeraPintada.top >= rectLegendaPintada.top && rectPrimeraPintada.top <= rectLegendaPintada.bottom)
                || (rectLegendaPintada.top >= rectPrimeraPintada.top && rectLegendaPintada.top <= rectPrimeraPintada.bottom))
                bCollisionEnY = true;

        return bCollisionEnX && bCollisionEnY;
    }

    /**
     * Returns " W" only when both flags are true and " kWh" in the other three cases.
     */
    public static String UnidadesPotencia(boolean is24H, boolean kWh) {
        String kwh = "";

        if (is24H) {
            if (kWh) {
                kwh = " W";
            } else {
                kwh = " kWh";
            }
        } else {
            kwh = " kWh";
        }

        return kwh;
    }
}
