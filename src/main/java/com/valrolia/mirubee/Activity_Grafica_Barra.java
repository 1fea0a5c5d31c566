/*
 * Shows a building's or group's energy history as a Highcharts chart. It has a per-channel
 * consumption view, in power or cost, and for solar buildings a solar balance view. onCreate wires
 * the tabs, date pickers and row lists, sets today as the default range, and calls Inicialitzar,
 * which selects line mode and power and starts the first fetch. loadGraphView fetches on a worker
 * thread, and the paint methods cache the response on the UI thread and pass it to loadScreenData
 * or loadSolarScreenData, which build series and call addChart. Toggling line/bar or a row
 * checkbox only redraws the cache, while date changes, unit or solar changes and chart zoom-outs
 * fetch again, guarded by isRequestingData.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.DatePicker;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.highsoft.highcharts.Common.HIChartsClasses.HIArea;
import com.highsoft.highcharts.Common.HIChartsClasses.HIChart;
import com.highsoft.highcharts.Common.HIChartsClasses.HIColumn;
import com.highsoft.highcharts.Common.HIChartsClasses.HICredits;
import com.highsoft.highcharts.Common.HIChartsClasses.HIEvents;
import com.highsoft.highcharts.Common.HIChartsClasses.HIExporting;
import com.highsoft.highcharts.Common.HIChartsClasses.HIHover;
import com.highsoft.highcharts.Common.HIChartsClasses.HILang;
import com.highsoft.highcharts.Common.HIChartsClasses.HILegend;
import com.highsoft.highcharts.Common.HIChartsClasses.HILine;
import com.highsoft.highcharts.Common.HIChartsClasses.HIMarker;
import com.highsoft.highcharts.Common.HIChartsClasses.HIOptions;
import com.highsoft.highcharts.Common.HIChartsClasses.HIPlotOptions;
import com.highsoft.highcharts.Common.HIChartsClasses.HISeries;
import com.highsoft.highcharts.Common.HIChartsClasses.HIStates;
import com.highsoft.highcharts.Common.HIChartsClasses.HITime;
import com.highsoft.highcharts.Common.HIChartsClasses.HITitle;
import com.highsoft.highcharts.Common.HIChartsClasses.HIXAxis;
import com.highsoft.highcharts.Common.HIChartsClasses.HIYAxis;
import com.highsoft.highcharts.Common.HIColor;
import com.highsoft.highcharts.Core.HIChartContext;
import com.highsoft.highcharts.Core.HIChartView;
import com.highsoft.highcharts.Core.HIConsumer;
import com.highsoft.highcharts.Core.HIFunction;
import com.valrolia.ServicesTools.ResponseServices;
import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.controller.DataController;
import com.valrolia.controller.GroupController;
import com.valrolia.model.ApplianceType;
import com.valrolia.model.Building;
import com.valrolia.model.Group;

import java.math.BigInteger;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The date fields and the isLineSelected/isCostSelected flags are read from the worker threads
 * started in loadGraphView, so they hold whatever the UI thread last wrote when the thread runs.
 */
public class Activity_Grafica_Barra extends FragmentActivity {



    private ImageView Calendario_final;
    private ImageView Calendario_inici;

    private TextView data_picker_final;
    private TextView data_picker_inici;
    private TextView txt_time;

    /**
     * Tokens of the form meter_id;channel_id, for example "12;3", one per channel that is plotted.
     * The list is null until the first loadScreenData call, and an empty list there makes every
     * channel in the response selected.
     */
    private ArrayList<String> appliancesListSelected;
    /**
     * Whether the row panel under the eye button is open. showApplicancesShowed flips it.
     */
    private boolean showLayoutSelectAppliance;

    private LinearLayout layoutFlecha;

    /**
     * Last consumption response, kept so line/bar and checkbox changes can redraw without a new
     * fetch. It stays null until a fetch succeeds, and a null cache makes loadScreenData show the
     * no-data message.
     */
    private JSONArray originalServerData;
    /**
     * Last solar response, kept for the same redraw-without-fetch purpose as originalServerData,
     * and read by loadSolarScreenData.
     */
    private JSONObject originalSolarServerData;

    private FrameLayout frame_hc;

    private ImageView fletxa_down;
    private LinearLayout ln_appliances;
    private LinearLayout ln_appliances_solar;
    private TextView modo_barra;
    private TextView modo_linia;
    private TextView modo_euro;
    private TextView modo_kwh;
    private TextView modo_solar;
    private TextView no_items;
    private RelativeLayout rel_ojo;


    /**
     * True when series come from the "cost" arrays and the y axis shows the currency. False means
     * the "P" arrays are used.
     */
    private boolean isCostSelected;
    /**
     * Line versus bar display. It is also passed to the controllers in loadGraphView and changes
     * the label chosen by getGraphTypeResolution.
     */
    private boolean isLineSelected;
    /**
     * Solar balance view selected. costPowerIconPress clears it and solarIconPress sets it.
     */
    private boolean isSolarSelected;
    /**
     * Busy flag set before each fetch and cleared in the fetch callbacks. The tab, calendar and
     * zoom handlers check it so they do not start overlapping requests.
     */
    private boolean isRequestingData = false;

    /**
     * Whether the selected building reports solar. It decides if the solar tab stays visible and
     * which background drawables the kWh tab uses.
     */
    private boolean isSolar;
    /**
     * The building's base tariff id as a string. When it equals "false" and cost mode is on, taps
     * on the eye button and the line/bar tabs are ignored. It stays null if no building is
     * selected.
     */
    private String hasTariff;

    /**
     * Date dialogs are created on first use in MostrarCalendario_* and then reused, re-seeded with
     * the current dates on every show.
     */
    private DatePickerDialog dialogData_fi;
    private DatePickerDialog dialogData_in;

    /**
     * Range sent to the server. onCreate and the pickers keep the start at 00:00:00 and the end at
     * 23:59:59 local time, but the chart's zoom handler can store any instant here.
     */
    private Date fecha_inicio;
    private Date fecha_final;

    /**
     * Replaced on every addChart call, because each call inflates a new chart layout.
     */
    private HIChartView chartView;

    public void function() {
    }

    /**
     * Hex colours without a leading '#'. The solar series use them as they are, and
     * InicialitzarItems prepends '#' for Color.parseColor.
     */
    private static final String total_consumptionColor = "9ADB26";
    private static final String generated_energyColor = "EEEA17";
    private static final String purchased_energyColor = "7B62CC";
    private static final String self_consumptionColor = "E67E23";
    private static final String self_productionColor = "DE1741";
    private static final String exported_energyColor = "558987";

    /**
     * Which solar series loadSolarScreenData draws. All start true and checkSolarSelected toggles
     * them.
     */
    private boolean visible_total_consumption;
    private boolean visible_generated_energy;
    private boolean visible_purchased_energy;
    private boolean visible_self_consumption;
    private boolean visible_self_production;
    private boolean visible_exported_energy;

    /**
     * Text fields for the solar totals and percentages, filled from the "sum" and "avg" objects in
     * loadSolarScreenData.
     */
    private TextView percentage_self_consumption_value;
    private TextView percentage_self_production_value;
    private TextView total_consumption_value;
    private TextView generated_energy_value;
    private TextView purchased_energy_value;
    private TextView self_consumption_value;
    private TextView self_production_value;
    private TextView exported_energy_value;



    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Set before any listener exists, so taps on the tabs and calendars are ignored until the
        // first fetch started by Inicialitzar completes.
        isRequestingData = true;
        setContentView(R.layout.grafica);

        // Format shared by both date labels. The pickers and the zoom handler use the same
        // dd/MM/yyyy pattern.
        SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");

        //volver
        layoutFlecha = (LinearLayout) findViewById(R.id.layout_flecha);
        layoutFlecha.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                MyDissmis();
            }
        });

        //flecha options
        fletxa_down = (ImageView) findViewById(R.id.fletxa_down);
        rel_ojo = (RelativeLayout) findViewById(R.id.rel_ojo);
        rel_ojo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Short-circuit evaluation means hasTariff is only read in cost mode. In cost mode
                // with a tariff value of "false" the tap does nothing.
                if( !isCostSelected || !hasTariff.equals("false")) {
                    showApplicancesShowed();
                }
            }
        });
        txt_time = (TextView) findViewById(R.id.txt_time);

        // Default range is today. Only hour, minute and second are set, so the milliseconds of the
        // current time remain in the start instant.
        fecha_inicio = new Date();
        Calendar cal = Calendar.getInstance();
        cal.setTime(fecha_inicio);
        cal.set(Calendar.HOUR_OF_DAY,0);
        cal.set(Calendar.MINUTE,0);
        cal.set(Calendar.SECOND,0);
        fecha_inicio = cal.getTime();

        data_picker_inici = (TextView) findViewById(R.id.data_picker_inici);
        String myFechaInicio = myFormat.format(fecha_inicio);
        data_picker_inici.setText(myFechaInicio);

        // End of today at 23:59:59. The pickers and the zoom handler clamp later dates to this
        // same moment.
        fecha_final = new Date();
        Calendar cal2 = Calendar.getInstance();
        cal2.setTime(fecha_final);
        cal2.set(Calendar.HOUR_OF_DAY,23);
        cal2.set(Calendar.MINUTE,59);
        cal2.set(Calendar.SECOND,59);
        fecha_final = cal2.getTime();

        data_picker_final = (TextView) findViewById(R.id.data_picker_final);
        String myFechaFinal = myFormat.format(fecha_final);
        data_picker_final.setText(myFechaFinal);

        ln_appliances = (LinearLayout) findViewById(R.id.ln_appliances);
        ln_appliances_solar = (LinearLayout) findViewById(R.id.ln_appliances_solar);

        frame_hc = (FrameLayout) findViewById(R.id.frame_hc);
        no_items = (TextView) findViewById(R.id.no_items);

        //modo barra linia
        modo_barra = (TextView)findViewById(R.id.modo_barra);
        modo_linia = (TextView)findViewById(R.id.modo_linia);

        modo_barra.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Besides the tariff rule, the tap is dropped while a fetch is running. The switch
                // only redraws the cached data.
                if( (!isCostSelected || !hasTariff.equals("false")) && !isRequestingData) {
                    lineBarPressed(false, true);
                }
            }
        });

        modo_linia.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if( (!isCostSelected || !hasTariff.equals("false")) && !isRequestingData) {
                    lineBarPressed(true, true);
                }
            }
        });

        modo_euro = (TextView)findViewById(R.id.modo_euro);
        // The cost tab shows the user's currency string from the singleton rather than a fixed
        // symbol.
        String currency = SingletonMirubee.getInstance().getUserCurrency();
        modo_euro.setText(currency);
        modo_kwh = (TextView)findViewById(R.id.modo_kwh);

        modo_euro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The flag is set here, before the press handler starts the fetch. The fetch
                // callback in loadGraphView clears it.
                if(!isRequestingData) {
                    isRequestingData = true;
                    costPowerIconPress(true, true);
                }
            }
        });

        modo_kwh.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isRequestingData) {
                    isRequestingData = true;
                    costPowerIconPress(false, true);
                }
            }
        });

        modo_solar = (TextView)findViewById(R.id.modo_solar);
        // The solar tab shows a glyph from the bundled icon font, loaded from assets and sized in
        // dip.
        modo_solar.setText("\ue60e");
        Typeface tf = Typeface.createFromAsset(getAssets(), "Pe-icon-7-stroke.ttf");
        modo_solar.setTypeface(tf);
        modo_solar.setTextSize(TypedValue.COMPLEX_UNIT_DIP,20);

        //calendar
        Calendario_inici = (ImageView)findViewById(R.id.Calendario_inici);
        Calendario_final = (ImageView)findViewById(R.id.Calendario_final);
        Calendario_inici.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isRequestingData) {
                    MostrarCalendario_inici(v);
                }
            }
        });
        Calendario_final.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isRequestingData) {
                    MostrarCalendario_final(v);
                }
            }
        });

        // Default display is line mode. Inicialitzar sets the same value again through
        // lineBarPressed.
        isLineSelected = true;

        // If no building is selected, isSolar stays false, hasTariff stays null and the solar tab
        // keeps whatever visibility the layout gives it.
        Building building = SingletonMirubee.getInstance().getBuildingSelected(this);
        if(building != null) {
            if (building.getIsSolar().equals("true")) {
                isSolar = true;
                // With the solar tab present, kWh gets selector_blue instead of a right-edged
                // drawable. costPowerIconPress follows the same rule.
                Utils.mySetBackgroundDrawable(modo_kwh, getResources().getDrawable(R.drawable.selector_blue));
            } else {
                isSolar = false;
                modo_solar.setVisibility(View.GONE);
            }

            hasTariff = building.getBase_tariff_id();
        }

        modo_solar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!isRequestingData) {
                    isRequestingData = true;
                    solarIconPress();
                }
            }
        });

        // The label needs the default dates set above. InicialitzarSolar runs after the fetch has
        // started but still on the UI thread, so its text fields are bound before any posted
        // result can be drawn.
        formatTimeFormatLabel();
        Inicialitzar();
        InicialitzarSolar();
    }

    /**
     * Binds the six solar rows with a key, label and colour, marks them all visible, and looks up
     * the total and percentage text fields that loadSolarScreenData fills. Each key string must
     * match a case in checkSolarSelected.
     */
    private void InicialitzarSolar() {

        visible_total_consumption = true;
        LinearLayout ln_total_consumption = ((LinearLayout)findViewById(R.id.total_consumption));
        InicialitzarItems(ln_total_consumption, "total_consumption", getString(R.string.totalConsumption), total_consumptionColor, visible_total_consumption);
        visible_generated_energy = true;
        LinearLayout ln_generated_energy = ((LinearLayout)findViewById(R.id.generated_energy));
        InicialitzarItems(ln_generated_energy, "generated_energy", getString(R.string.generatedEnergy), generated_energyColor, visible_generated_energy);
        visible_purchased_energy = true;
        LinearLayout ln_purchased_energy = ((LinearLayout)findViewById(R.id.purchased_energy));
        InicialitzarItems(ln_purchased_energy, "purchased_energy", getString(R.string.purchasedEnergy), purchased_energyColor, visible_purchased_energy);
        visible_self_consumption = true;
        LinearLayout ln_self_consumption = ((LinearLayout)findViewById(R.id.self_consumption));
        InicialitzarItems(ln_self_consumption, "self_consumption", getString(R.string.selfConsumption), self_consumptionColor, visible_self_consumption);
        visible_self_production = true;
        LinearLayout ln_self_production = ((LinearLayout)findViewById(R.id.self_production));
        InicialitzarItems(ln_self_production, "self_production", getString(R.string.selfProduction), self_productionColor, visible_self_production);
        visible_exported_energy = true;
        LinearLayout ln_exported_energy = ((LinearLayout)findViewById(R.id.exported_energy));
        InicialitzarItems(ln_exported_energy, "exported_energy", getString(R.string.exportedEnergy), exported_energyColor, visible_exported_energy);

        percentage_self_consumption_value = (TextView)findViewById(R.id.percentage_self_consumption_value);
        percentage_self_production_value = (TextView)findViewById(R.id.percentage_self_production_value);
        total_consumption_value = (TextView)findViewById(R.id.total_consumption_value);
        generated_energy_value = (TextView)findViewById(R.id.generated_energy_value);
        purchased_energy_value = (TextView)findViewById(R.id.purchased_energy_value);
        self_consumption_value = (TextView)findViewById(R.id.self_consumption_value);
        self_production_value = (TextView)findViewById(R.id.self_production_value);
        exported_energy_value = (TextView)findViewById(R.id.exported_energy_value);

    }

    /**
     * Fills one solar row with its label, a checkbox tinted in the row colour, and the key as the
     * view tag. The checkbox text is the checked state: empty means hidden and non-empty means
     * shown, which checkSolarSelected reads back.
     */
    private void InicialitzarItems(LinearLayout ln_row, String nom_id, String nom_text, String color_row, boolean is_checked) {
        TextView text_info = (TextView)ln_row.findViewById(R.id.text);
        text_info.setText(nom_text);
        TextView checkbox = (TextView)ln_row.findViewById(R.id.checkbox);
        // Each row gets a new drawable instance from the shared resource before the colour filter
        // is applied to it.
        Drawable cornerRight = getDrawable(R.drawable.corner_blue).getConstantState().newDrawable();
        cornerRight.setColorFilter(Color.parseColor("#"+color_row), PorterDuff.Mode.SRC_IN);
        checkbox.setBackground(cornerRight);
        if(is_checked == false) {
            checkbox.setText("");
        } else {
            checkbox.setText("\uf00c");
        }
        // The tag is the key checkSolarSelected switches on to pick the visibility flag.
        ln_row.setTag(nom_id);

        ln_row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                checkSolarSelected(v);
            }
        });
    }

    /**
     * Applies a new start date. It takes midnight of the picked day, clamps it to no later than
     * the end of today, and moves it forward if the span to fecha_final reaches the
     * Miliseconds_1_Any limit. It then refreshes the labels and fetches again.
     */
    private class PickDate_Inicio implements DatePickerDialog.OnDateSetListener {
        public void onDateSet(DatePicker view, int year, int month, int day) {

            //rectificar la data del picker
            view.updateDate(year, month, day);

            // GregorianCalendar starts at the current time, so only the date and hour, minute and
            // second are replaced. The milliseconds keep the current value.
            Calendar c_aux = new GregorianCalendar();
            c_aux.set(Calendar.DAY_OF_MONTH,day);
            c_aux.set(Calendar.MONTH,month);
            c_aux.set(Calendar.YEAR,year);
            c_aux.set(Calendar.HOUR_OF_DAY,0);
            c_aux.set(Calendar.MINUTE,0);
            c_aux.set(Calendar.SECOND,0);
            fecha_inicio = c_aux.getTime();

            Date fecha_actual = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(fecha_actual);
            cal.set(Calendar.HOUR_OF_DAY,23);
            cal.set(Calendar.MINUTE,59);
            cal.set(Calendar.SECOND,59);
            fecha_actual = cal.getTime();

            // A future start is replaced by today's 23:59:59. For example, picking tomorrow gives
            // a start of today at 23:59:59, not midnight.
            long diff = fecha_inicio.getTime() - fecha_actual.getTime();
            if(diff > 0) {
                fecha_inicio = fecha_actual;
            }

            long diffNovesDates = fecha_final.getTime() - fecha_inicio.getTime();
            BigInteger Miliseconds_1_Any = new BigInteger("31556900000");

            // When the span is at or above the limit, the start becomes fecha_final minus 31556900
            // seconds, which is the limit divided by 1000 and fits in an int. The new start keeps
            // fecha_final's time of day shifted by that amount, so in general it is no longer
            // midnight.
            if(!(diffNovesDates < Miliseconds_1_Any.longValue())) {

                Calendar cal_any = Calendar.getInstance();
                cal_any.setTime(fecha_final);

                cal_any.add(Calendar.SECOND, -(int)(Miliseconds_1_Any.longValue()/1000));

                fecha_inicio = cal_any.getTime();
            }


            SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");
            String myFechaInicio = myFormat.format(fecha_inicio);
            data_picker_inici.setText(myFechaInicio);
            // hide keeps the dialog instance so MostrarCalendario_inici can reuse it.
            dialogData_in.hide();

            // The row list is rebuilt for the new range. The label is updated before the fetch,
            // and the busy flag blocks taps until the response arrives.
            shouldReloadSelectedAppliances = true;
            formatTimeFormatLabel();
            isRequestingData = true;
            loadGraphView();
        }
    }

    /**
     * Mirror of PickDate_Inicio for the end date. It takes the picked day at 23:59:59, clamps it
     * to the end of today, and, when the span reaches the limit, moves the end back to
     * fecha_inicio plus the limit instead of touching the start.
     */
    private class PickDate_Final implements DatePickerDialog.OnDateSetListener {
        public void onDateSet(DatePicker view, int year, int month, int day) {

            //rectificar la data del picker
            view.updateDate(year, month, day);

            // As in PickDate_Inicio, the milliseconds of the current time remain in the result.
            Calendar c_aux = new GregorianCalendar();
            c_aux.set(Calendar.DAY_OF_MONTH,day);
            c_aux.set(Calendar.MONTH,month);
            c_aux.set(Calendar.YEAR,year);
            c_aux.set(Calendar.HOUR_OF_DAY,23);
            c_aux.set(Calendar.MINUTE,59);
            c_aux.set(Calendar.SECOND,59);
            fecha_final = c_aux.getTime();

            Date fecha_actual = new Date();
            Calendar cal = Calendar.getInstance();
            cal.setTime(fecha_actual);
            cal.set(Calendar.HOUR_OF_DAY,23);
            cal.set(Calendar.MINUTE,59);
            cal.set(Calendar.SECOND,59);
            fecha_actual = cal.getTime();

            long diff = fecha_final.getTime() - fecha_actual.getTime();
            // A future end date becomes today's 23:59:59.
            if(diff > 0) {
                fecha_final = fecha_actual;
            }

            long diffNovesDates = fecha_final.getTime() - fecha_inicio.getTime();
            BigInteger Miliseconds_1_Any = new BigInteger("31556900000");

            // The end date, not the start, is adjusted here. The end becomes fecha_inicio plus
            // 31556900 seconds, so it can fall after today, because this step is not clamped
            // again.
            if(!(diffNovesDates < Miliseconds_1_Any.longValue())) {

                Calendar cal_any = Calendar.getInstance();
                cal_any.setTime(fecha_inicio);

                cal_any.add(Calendar.SECOND, (int)(Miliseconds_1_Any.longValue()/1000));

                fecha_final = cal_any.getTime();
            }

            SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");
            String myFechaFinal = myFormat.format(fecha_final);
            data_picker_final.setText(myFechaFinal);
            // hide keeps the dialog instance so MostrarCalendario_final can reuse it.
            dialogData_fi.hide();

            // Same refresh sequence as the start picker: rebuild rows, update the label, set the
            // busy flag, then fetch.
            shouldReloadSelectedAppliances = true;
            formatTimeFormatLabel();
            isRequestingData = true;
            loadGraphView();
        }
    }

    /**
     * The back arrow only finishes this activity. Any fetch thread already started still runs its
     * callbacks.
     */
    private void MyDissmis() {

        finish();

    }

    /**
     * Opens or closes the row panel for the current view: the solar rows when isSolarSelected,
     * otherwise the appliance rows. The arrow icon and eye button background follow the new state.
     */
    private void showApplicancesShowed() {
        //cambiar la visibilidad
        showLayoutSelectAppliance = !showLayoutSelectAppliance;

        if(showLayoutSelectAppliance) {
            fletxa_down.setImageDrawable(getDrawable(R.drawable.arrow_up));
            rel_ojo.setBackground(getDrawable(R.drawable.selector_blue));
            if(isSolarSelected) {
                ln_appliances_solar.setVisibility(View.VISIBLE);
            } else {
                ln_appliances.setVisibility(View.VISIBLE);
            }
        } else {
            fletxa_down.setImageDrawable(getDrawable(R.drawable.arrow_down));
            rel_ojo.setBackground(getDrawable(R.drawable.selector_white));
            if(isSolarSelected) {
                ln_appliances_solar.setVisibility(View.GONE);
            } else {
                ln_appliances.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Initial state: panel closed, rows rebuilt on the first response, line mode, power mode and
     * solar off. Both press methods run with loadData false, so the loadGraphView call here is the
     * only fetch.
     */
    private void Inicialitzar() {
        showLayoutSelectAppliance = false;
        shouldReloadSelectedAppliances = true;
        lineBarPressed(true, false);
        costPowerIconPress(false, false);
        loadGraphView();
    }

    /**
     * Stores the line/bar choice and swaps the segment colours and backgrounds. With loadData true
     * it redraws the cached response for the current view, without a fetch, although loadGraphView
     * sends isLineSelected to the controllers on the next request.
     */
    private void lineBarPressed(boolean isLinePressed, boolean loadData) {
        isLineSelected = isLinePressed;

        if(!isLineSelected) {
            modo_barra.setTextColor(getResources().getColor(R.color.white));
            Utils.mySetBackgroundDrawable(modo_barra, getResources().getDrawable(R.drawable.selector_left_blue));

            modo_linia.setTextColor(getResources().getColor(R.color.Text));
            Utils.mySetBackgroundDrawable(modo_linia, getResources().getDrawable(R.drawable.selector_right_white));
        } else {
            modo_barra.setTextColor(getResources().getColor(R.color.Text));
            Utils.mySetBackgroundDrawable(modo_barra, getResources().getDrawable(R.drawable.selector_left_white));

            modo_linia.setTextColor(getResources().getColor(R.color.white));
            Utils.mySetBackgroundDrawable(modo_linia, getResources().getDrawable(R.drawable.selector_right_blue));
        }

        // If no response is cached yet, the load method shows the no-data message instead of a
        // chart.
        if(loadData) {
            if (isSolarSelected) {
                loadSolarScreenData(originalSolarServerData);
            } else {
                loadScreenData(originalServerData);
            }
        }

    }

    /**
     * Leaves solar mode and selects cost or power. It closes both row panels, resets the eye
     * button and arrow, and styles the euro, kWh and solar tabs. When loadData is true it fetches
     * again, because isCostSelected is part of the request.
     */
    private void costPowerIconPress(boolean isCost, boolean loadData) {

        ln_appliances_solar.setVisibility(View.GONE);
        ln_appliances.setVisibility(View.GONE);
        fletxa_down.setImageDrawable(getDrawable(R.drawable.arrow_down));
        rel_ojo.setBackground(getDrawable(R.drawable.selector_white));
        isSolarSelected = false;
        isCostSelected = isCost;

        if(isCostSelected) {
            modo_euro.setTextColor(getResources().getColor(R.color.white));
            Utils.mySetBackgroundDrawable(modo_euro, getResources().getDrawable(R.drawable.selector_left_blue));

            modo_kwh.setTextColor(getResources().getColor(R.color.Text));
            // When isSolar is true, kWh uses selector_white or selector_blue instead of the
            // right-edged variants, matching the setup in onCreate.
            Utils.mySetBackgroundDrawable(modo_kwh, isSolar ? getResources().getDrawable(R.drawable.selector_white) : getResources().getDrawable(R.drawable.selector_right_white));

        } else {

            modo_euro.setTextColor(getResources().getColor(R.color.Text));
            Utils.mySetBackgroundDrawable(modo_euro, getResources().getDrawable(R.drawable.selector_left_white));

            modo_kwh.setTextColor(getResources().getColor(R.color.white));
            Utils.mySetBackgroundDrawable(modo_kwh, isSolar ? getResources().getDrawable(R.drawable.selector_blue) : getResources().getDrawable(R.drawable.selector_right_blue));
        }

        modo_solar.setTextColor(getResources().getColor(R.color.Text));
        Utils.mySetBackgroundDrawable(modo_solar, getResources().getDrawable(R.drawable.selector_right_white));

        if(loadData) {
            loadGraphView();
        }
    }

    /**
     * Switches to the solar balance view. It closes both panels, clears cost mode, styles the
     * three tabs with solar highlighted, and always fetches, since the solar data comes from a
     * separate request.
     */
    private void solarIconPress() {

        ln_appliances_solar.setVisibility(View.GONE);
        ln_appliances.setVisibility(View.GONE);
        fletxa_down.setImageDrawable(getDrawable(R.drawable.arrow_down));
        rel_ojo.setBackground(getDrawable(R.drawable.selector_white));
        isSolarSelected = true;
        isCostSelected = false;

        modo_euro.setTextColor(getResources().getColor(R.color.Text));
        Utils.mySetBackgroundDrawable(modo_euro, getResources().getDrawable(R.drawable.selector_left_white));

        modo_kwh.setTextColor(getResources().getColor(R.color.Text));
        Utils.mySetBackgroundDrawable(modo_kwh, getResources().getDrawable(R.drawable.selector_white));

        modo_solar.setTextColor(getResources().getColor(R.color.white));
        Utils.mySetBackgroundDrawable(modo_solar, getResources().getDrawable(R.drawable.selector_right_blue));

        loadGraphView();
    }

    /**
     * When true, the next loadScreenData call rebuilds the appliance row views. Date changes, the
     * zoom reload and Inicialitzar set it, and it is cleared only by a loadScreenData call that
     * gets past the null check.
     */
    private boolean shouldReloadSelectedAppliances;

    /**
     * Builds one chart series per selected channel in the consumption response and, when
     * requested, rebuilds the checkbox rows for every channel. Each element gives the appliance
     * type, the description or channel tag, and a "data" object with "time" and "cost" or "P"
     * arrays aligned by index.
     */
    private void loadScreenData(JSONArray resultat) {
        if (shouldReloadSelectedAppliances) {

            // Clean selected appliances
            if (appliancesListSelected != null) {
                // Old rows are removed only once the list exists, so not on the first call. The
                // selection tokens themselves survive the rebuild.
                ln_appliances.removeAllViews();
            }
        }
        if(appliancesListSelected == null) {
            appliancesListSelected = new ArrayList<>();
        }

        // A null response shows the no-data text and returns early. This also leaves
        // shouldReloadSelectedAppliances unchanged, so the rows are rebuilt on the next successful
        // load.
        if(resultat == null) {
            no_items.setVisibility(View.VISIBLE);
            no_items.setText(getString(R.string.no_hay_datos));
            frame_hc.setVisibility(View.GONE);
            return;
        }
        ArrayList<HISeries> series = new ArrayList<HISeries>();

        // An empty selection counts as a first load, so every channel in this response is added.
        // This also happens when the user unchecked every channel before a date change or zoom
        // reload.
        Boolean isFirstLoad = appliancesListSelected.size() == 0;

        for (int i = 0; i < resultat.length(); i++) {
            ArrayList<Number[]> myArray = new ArrayList<Number[]>();

            JSONObject resultatObj = resultat.optJSONObject(i);

            // Find appliance type for this meter + channel
            ApplianceType appliance = null;
            JSONArray applianceArray = resultatObj.optJSONArray("appliances");
            // With no linked appliance, the type is "general" for a main connection and "other"
            // otherwise. With one or more appliances, only the first one's type is used.
            if (applianceArray.length() == 0) {
                // If there is no appliance, check on main_connection
                String applianceTypeId = resultatObj.optBoolean("main_connection") ? "general" : "other";
                appliance = SingletonMirubee.getInstance().applianceTypes.get(applianceTypeId);
            } else {
                // Criteria of getting applianceType. Use first appliance.
                JSONObject object = applianceArray.optJSONObject(0);
                String applianceTypeId = object.optString("appliance_type_id");
                appliance = SingletonMirubee.getInstance().applianceTypes.get(applianceTypeId);
            }

            // In a group view (groupSelected above zero) the series is named after the channel's
            // description instead of the type name.
            if(appliance != null && SingletonMirubee.getInstance().groupSelected > 0){
                appliance.name = resultatObj.optString("description");
            }

            // The token identifies a channel across reloads, so a selection kept for "12;3" still
            // matches when a new range returns the same meter and channel.
            String appliance_token = resultatObj.optString("meter_id") + ";" + resultatObj.optString("channel_id");

            if (shouldReloadSelectedAppliances) {
                if (isFirstLoad) {
                    appliancesListSelected.add(appliance_token);
                }
                // A fresh row is inflated for each channel, including unselected ones, so the user
                // can re-enable them.
                LayoutInflater factory = LayoutInflater.from(this);
                final View view_appliance = factory.inflate(R.layout.item_appliance_grafic, null, false);

                TextView text_info = (TextView) view_appliance.findViewById(R.id.text);
                if(appliance != null && SingletonMirubee.getInstance().groupSelected > 0) {
                    text_info.setText(resultatObj.optString("description"));
                } else {
                    text_info.setText(resultatObj.optString("channel_tag"));
                }

                TextView checkbox = (TextView) view_appliance.findViewById(R.id.checkbox);
                Drawable cornerRight = getDrawable(R.drawable.corner_blue).getConstantState().newDrawable();
                // parseColor receives the type's colour exactly as stored, while the chart calls
                // below strip any '#'.
                cornerRight.setColorFilter(Color.parseColor(appliance.color), PorterDuff.Mode.SRC_IN);
                checkbox.setBackground(cornerRight);
                // Only unselected rows are cleared. Selected rows keep the checkbox text from the
                // item layout, and checkSelected treats any non-empty text as checked.
                if (!appliancesListSelected.contains(appliance_token)) {
                    checkbox.setText("");
                }
                view_appliance.setTag(appliance_token);

                view_appliance.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        checkSelected(v);
                    }
                });
                ln_appliances.addView(view_appliance);
            }
            // Unselected channels still get a row above but no series.
            if (!appliancesListSelected.contains(appliance_token)) {
                continue;
            }

            // Channels without a "data" object are skipped, so they have a row but never a series.
            if (resultatObj.optJSONObject("data") == null) {
                continue;
            }

            JSONObject data = resultatObj.optJSONObject("data");
            JSONArray time = data.optJSONArray("time");
            // The values array is chosen by unit and read with the same index as time.
            JSONArray energy = data.optJSONArray(isCostSelected ? "cost" : "P");

            for (int f = 0; f < time.length(); f++) {

                String date = time.optString(f);
                // org.json's optDouble returns NaN for a missing or non-numeric entry, so a
                // shorter values array gives NaN points.
                float energy_value = (float) energy.optDouble(f);

                // Timestamps are tried against three formats in turn, and a time matching none of
                // them is dropped together with its value.
                Date mIntervalDate = Utils.String_To_Date(date);
                if (mIntervalDate == null) {
                    mIntervalDate = Utils.String_To_Date_OnlyDate(date);
                }
                if (mIntervalDate == null) {
                    mIntervalDate = Utils.String_To_Date_OnlyMonth(date);
                }

                if (mIntervalDate != null) {
                    Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                    calendar.clear();
                    calendar.setTime(mIntervalDate);

                    // The x value is the parsed instant in epoch milliseconds. Setting it into a
                    // UTC calendar does not shift the instant.
                    Number[] myNumbers = new Number[]{calendar.getTimeInMillis(), energy_value};
                    myArray.add(myNumbers);
                }
            }

            // Bar mode draws columns. Line mode draws thin lines with zero-radius markers, so no
            // point dots appear.
            if (!isLineSelected) {
                HIColumn myColumn = new HIColumn();
                myColumn.setType("column");
                myColumn.setName(appliance.name);
                // HIColor takes the hex digits without '#', so the stored colour is stripped
                // first.
                myColumn.setColor(HIColor.initWithHexValue(appliance.color.replace("#", "")));
                myColumn.setLineWidth(1);
                myColumn.setData(myArray);
                series.add(myColumn);
            } else {
                HILine myLine = new HILine();
                myLine.setType("line");
                myLine.setName(appliance.name);
                myLine.setColor(HIColor.initWithHexValue(appliance.color.replace("#", "")));
                myLine.setLineWidth(1);
                myLine.setData(myArray);

                HIMarker myMarker = new HIMarker();
                myMarker.setRadius(0);
                myLine.setMarker(myMarker);

                series.add(myLine);
            }

        }

        // Cleared so that checkbox toggles and line/bar redraws keep the existing rows instead of
        // duplicating them.
        shouldReloadSelectedAppliances = false;

        // With every channel unchecked, or none having data, the chart is hidden and the no-data
        // message shown.
        if( series.size() > 0) {
            no_items.setVisibility(View.GONE);
            frame_hc.setVisibility(View.VISIBLE);
            addChart(series);
        } else  {
            no_items.setVisibility(View.VISIBLE);
            no_items.setText(getString(R.string.no_hay_datos));
            frame_hc.setVisibility(View.GONE);
        }
    }

    /**
     * Fills the solar totals and percentages and builds the six solar series from the solar
     * response. The response holds "sum", "avg", a top-level "time" array, and a "data" object
     * whose arrays align with time by index.
     */
    private void loadSolarScreenData(JSONObject resultat) {
        // The no-data text is made visible with whatever text it last had, since it is not set
        // here.
        if(resultat == null) {
            no_items.setVisibility(View.VISIBLE);
            frame_hc.setVisibility(View.GONE);
            return;
        }

        ArrayList<HISeries> series = new ArrayList<HISeries>();

        JSONObject sum = resultat.optJSONObject("sum");
        JSONObject avg = resultat.optJSONObject("avg");
        JSONObject data = resultat.optJSONObject("data");

        if (sum != null) {
            // Each sum is divided by 1000 and shown with two decimals in the default locale, for
            // example 2500 becomes "2.50 kWh". A missing key gives NaN and shows as "NaN kWh".
            float total_consumptionF = (float) sum.optDouble("total_consumption") / 1000;
            total_consumption_value.setText(String.format("%.2f", total_consumptionF)+ " kWh");

            float purchased_energyF = (float) sum.optDouble("purchased_energy") / 1000;
            purchased_energy_value.setText(String.format("%.2f", purchased_energyF)+ " kWh");

            float generated_energyF = (float) sum.optDouble("generated_energy") / 1000;
            generated_energy_value.setText(String.format("%.2f", generated_energyF)+ " kWh");

            float self_consumptionF = (float) sum.optDouble("self_consumption") / 1000;
            self_consumption_value.setText(String.format("%.2f", self_consumptionF)+ " kWh");

            float exported_energyF = (float) sum.optDouble("exported_energy") / 1000;
            exported_energy_value.setText(String.format("%.2f", exported_energyF)+ " kWh");

            float self_productionF = (float) sum.optDouble("self_consumption") / 1000;
            self_production_value.setText(String.format("%.2f", self_productionF)+ " kWh");
        }

        if (avg != null) {
            // Averages are fractions shown as rounded percentages, for example 0.456 becomes 45.6,
            // rounded to 46, shown as "46 %".
            double self_productionV = avg.optDouble("self_production") * 100;
            percentage_self_production_value.setText(Math.round(self_productionV) + " %");

            double self_consumptionV = avg.optDouble("self_consumption") * 100;
            percentage_self_consumption_value.setText(Math.round(self_consumptionV) + " %");
        }

        JSONArray time = resultat.optJSONArray("time");

        // Series are drawn only when the response has at least one time entry. Without any, the
        // chart is hidden.
        if(time != null && time.length() > 0) {
            if(visible_total_consumption) {
                JSONArray total_consumption = data.optJSONArray("total_consumption");
                ArrayList<Number[]> total_array = getData(time, total_consumption, false);
                // For total consumption, and generated energy below, bar mode uses a line and line
                // mode uses a filled area. The other four series use a line in line mode and
                // columns in bar mode.
                if (!isLineSelected) {
                    AddSerie_Line(series, total_array, total_consumptionColor, "total_consumption");
                } else {
                    AddSerie_Area(series, total_array, total_consumptionColor, "total_consumption");
                }
            }

            if(visible_generated_energy) {
                JSONArray generated_energy = data.optJSONArray("generated_energy");
                // Generated energy is negated by getData, so it is drawn below the axis, while
                // consumption stays above.
                ArrayList<Number[]> g_energy_array = getData(time, generated_energy, true);
                if (!isLineSelected) {
                    AddSerie_Line(series, g_energy_array, generated_energyColor, "generated_energy");
                } else {
                    AddSerie_Area(series, g_energy_array, generated_energyColor, "generated_energy");
                }
            }

            if(visible_purchased_energy) {
                JSONArray purchased_energy = data.optJSONArray("purchased_energy");
                // Purchased energy keeps its sign and plots above zero.
                ArrayList<Number[]> p_energy_array = getData(time, purchased_energy, false);
                if(isLineSelected) {
                    AddSerie_Line(series, p_energy_array, purchased_energyColor, "purchased_energy");
                } else {
                    AddSerie_Bar(series, p_energy_array, purchased_energyColor, "purchased_energy");
                }
            }

            if(visible_self_consumption) {
                JSONArray self_consumption = data.optJSONArray("self_consumption");
                // Self-consumption is negated and drawn below the axis.
                ArrayList<Number[]> s_consumption_array = getData(time, self_consumption, true);
                if(isLineSelected) {
                    AddSerie_Line(series, s_consumption_array, self_consumptionColor, "self_consumption");
                } else {
                    AddSerie_Bar(series, s_consumption_array, self_consumptionColor, "self_consumption");
                }
            }

            if(visible_self_production) {
                JSONArray self_consumption = data.optJSONArray("self_consumption");
                ArrayList<Number[]> s_production_array = getData(time, self_consumption, false);
                if(isLineSelected) {
                    AddSerie_Line(series, s_production_array, self_productionColor, "self_production");
                } else {
                    AddSerie_Bar(series, s_production_array, self_productionColor, "self_production");
                }
            }

            if(visible_exported_energy) {
                JSONArray exported_energy = data.optJSONArray("exported_energy");
                // Exported energy is negated and drawn below the axis.
                ArrayList<Number[]> e_energy_array = getData(time, exported_energy, true);
                if(isLineSelected) {
                    AddSerie_Line(series, e_energy_array, exported_energyColor, "exported_energy");
                } else {
                    AddSerie_Bar(series, e_energy_array, exported_energyColor, "exported_energy");
                }
            }

            // Unlike loadScreenData, the chart is shown whenever time is non-empty, even if every
            // series is hidden and the series list is empty.
            no_items.setVisibility(View.GONE);
            frame_hc.setVisibility(View.VISIBLE);
            addChart(series);

        } else  {
            no_items.setVisibility(View.VISIBLE);
            frame_hc.setVisibility(View.GONE);
        }

    }

    /**
     * Adds an area series whose outline and fill share one colour and whose markers are
     * zero-radius. The series name is the internal key, such as "generated_energy".
     */
    private void AddSerie_Area(ArrayList<HISeries> series, ArrayList<Number[]> myArray, String color, String name_serie) {
        HIArea myLine = new HIArea();
        myLine.setType("area");
        myLine.setName(name_serie);
        HIColor currentColor = HIColor.initWithHexValue(color);
        myLine.setColor(currentColor);
        myLine.setFillColor(currentColor);
        myLine.setData(myArray);
        HIMarker myMarker = new HIMarker();
        myMarker.setRadius(0);
        myLine.setMarker(myMarker);
        series.add(myLine);
    }

    /**
     * Adds a one-pixel line series with zero-radius markers. The name is the internal key and the
     * colour is hex without '#'.
     */
    private void AddSerie_Line(ArrayList<HISeries> series, ArrayList<Number[]> myArray, String color, String name_serie) {
        HILine myLine = new HILine();
        myLine.setType("line");
        myLine.setName(name_serie);
        myLine.setColor(HIColor.initWithHexValue(color));
        myLine.setLineWidth(1);
        myLine.setData(myArray);
        HIMarker myMarker = new HIMarker();
        myMarker.setRadius(0);
        myLine.setMarker(myMarker);
        series.add(myLine);
    }

    /**
     * Adds a column series with line width 1. Bar mode in loadSolarScreenData uses it for
     * purchased, self and exported energy.
     */
    private void AddSerie_Bar(ArrayList<HISeries> series, ArrayList<Number[]> myArray, String color, String name_serie) {
        HIColumn myColumn = new HIColumn();
        myColumn.setType("column");
        myColumn.setName(name_serie);
        myColumn.setColor(HIColor.initWithHexValue(color));
        myColumn.setLineWidth(1);
        myColumn.setData(myArray);
        series.add(myColumn);
    }

    /**
     * Pairs time[f] with data_energy[f] into [epoch millis, value] points and negates the value
     * when valueNegative is set, for example 1500 becomes -1500. The result length follows time.
     * Missing values become NaN, and times that no date format parses are dropped.
     */
    private ArrayList<Number[]> getData(JSONArray time, JSONArray data_energy, boolean valueNegative) {

        ArrayList<Number[]> myArray = new ArrayList<Number[]>();
        for (int f = 0; f < time.length(); f++) {

            String date = time.optString(f);
            float energy_value = (float) data_energy.optDouble(f);
            if(valueNegative) {
                energy_value = -1 * energy_value;
            }

            // Same three-step parse as loadScreenData: full timestamp, then date only, then month
            // only.
            Date mIntervalDate = Utils.String_To_Date(date);
            if (mIntervalDate == null) {
                mIntervalDate = Utils.String_To_Date_OnlyDate(date);
            }
            if (mIntervalDate == null) {
                mIntervalDate = Utils.String_To_Date_OnlyMonth(date);
            }

            if (mIntervalDate != null) {
                Calendar calendar = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
                calendar.clear();
                calendar.setTime(mIntervalDate);

                Number[] myNumbers = new Number[]{calendar.getTimeInMillis(), energy_value};
                myArray.add(myNumbers);
            }
        }
        return myArray;
    }

    /**
     * Builds the Highcharts options for the given series and swaps a freshly inflated chart into
     * frame_hc. It also installs the x-axis handler that turns zooming into a new date range and,
     * when needed, a new fetch.
     */
    private void addChart(ArrayList<HISeries> series) {

        LayoutInflater factory = LayoutInflater.from(this);
        View chartLayoutView = factory.inflate(R.layout.view_grafic, null, false);

        chartView = (HIChartView) chartLayoutView.findViewById(R.id.hc);

        HIOptions options = new HIOptions();
        HIChart chart = new HIChart();
        // Only horizontal zoom is allowed. The afterSetExtremes handler below reacts to it.
        chart.setZoomType("x");
        options.setChart(chart);

        TimeZone my_tz = TimeZone.getDefault();

        HITime time = new HITime();
        // Timestamps are shown in the device time zone, not UTC.
        time.setUseUTC(false);
        time.setTimezone(my_tz.getID());

        options.setTime(time);

        HITitle title = new HITitle();
        title.setText("");
        options.setTitle(title);

        HIEvents events = new HIEvents();
        // Names of the chart axis values handed to the consumer through HIChartContext.
        String[] properties = new String[] {"min", "max", "dataMin", "dataMax"};

        // Runs after the x-axis range changes. It stores the visible range as the new dates, or,
        // when the full data extent is shown (the zoom-out case), computes a wider range. It then
        // refetches if needed.
        HIConsumer<HIChartContext> consumer = context -> {
            Number min = (Number) context.getProperty("min");
            Number max = (Number) context.getProperty("max");
            Number dataMin = (Number) context.getProperty("dataMin");
            Number dataMax = (Number) context.getProperty("dataMax");

            Utils.Escriure("Consumer!! min: "+min+" max: "+max);

            Date myFechaInicio = new Date(min.longValue());
            Date myFechaFinal = new Date(max.longValue());

            boolean isZoomOut = false;
            Utils.Escriure("ZOOM_OUT_GRAFICA "+"xxx IS zoom out?? ");
            // Visible range equal to the data extent is treated as zooming out, and a wider range
            // is computed from the current dates.
            if(min.equals(dataMin) && max.equals(dataMax)) {
                isZoomOut = true;

                Utils.Escriure("ZOOM_OUT_GRAFICA "+"xxx IS zoom out?? "+"YEEES ");

                //get initial dates
                long initialGraphicDates = fecha_final.getTime() - fecha_inicio.getTime();
                initialGraphicDates = Math.abs((initialGraphicDates)/1000);
                Double multiplicateInitialGraphicDates = 1.5d * initialGraphicDates;
                Integer multiplicateInitialGraphicIntegerDates = multiplicateInitialGraphicDates.intValue();



                Calendar cal1 = Calendar.getInstance();
                cal1.setTime(fecha_inicio);
                cal1.add(Calendar.SECOND, -multiplicateInitialGraphicIntegerDates);

                Calendar cal2 = Calendar.getInstance();
                cal2.setTime(fecha_final);
                cal2.add(Calendar.SECOND, multiplicateInitialGraphicIntegerDates);

                Date fechaInicioAux = cal1.getTime();
                Date fechaFinal = cal2.getTime();

                Date fecha_actual = new Date();
                Calendar cal3 = Calendar.getInstance();
                cal3.setTime(fecha_actual);
                cal3.set(Calendar.HOUR_OF_DAY,23);
                cal3.set(Calendar.MINUTE,59);
                cal3.set(Calendar.SECOND,59);
                fecha_actual = cal3.getTime();


                // The widened end never goes past today's 23:59:59.
                long diff = fechaFinal.getTime() - fecha_actual.getTime();
                if(diff > 0) {
                    fechaFinal = fecha_actual;
                    cal2.setTime(fechaFinal);
                }


                long diffNovesDates = fechaFinal.getTime() - fechaInicioAux.getTime();
                BigInteger Miliseconds_1_Any = new BigInteger("31556900000");

                boolean isZoomOut_Than_1Year;
                // The widened range is used only while it stays below the Miliseconds_1_Any limit.
                if(!(diffNovesDates < Miliseconds_1_Any.longValue())) {
                    isZoomOut_Than_1Year = false;
                } else {
                    isZoomOut_Than_1Year = true;
                }
                Utils.Escriure("ZOOM_OUT_GRAFICA "+"diffNovesDates --- "+diffNovesDates);
                Utils.Escriure("ZOOM_OUT_GRAFICA "+"Miliseconds_1_Any --- "+Miliseconds_1_Any);

                // The widened range fits, so both ends move outward.
                if (isZoomOut_Than_1Year) {

                    myFechaInicio = cal1.getTime();
                    myFechaFinal = cal2.getTime();

                    isZoomOut = true;

                    Utils.Escriure("ZOOM_OUT_GRAFICA "+"xxx --- "+"SI ");
                } else {
                    Calendar cal_any = Calendar.getInstance();
                    cal_any.setTime(fecha_inicio);

                    myFechaInicio = cal_any.getTime();

                    cal_any.setTime(fecha_inicio);
                    cal_any.add(Calendar.SECOND, (int) (Miliseconds_1_Any.longValue() / 1000));

                    myFechaFinal = cal_any.getTime();

                    fecha_actual = new Date();
                    Calendar cal_hoy = Calendar.getInstance();
                    cal_hoy.setTime(fecha_actual);
                    cal_hoy.set(Calendar.HOUR_OF_DAY,23);
                    cal_hoy.set(Calendar.MINUTE,59);
                    cal_hoy.set(Calendar.SECOND,59);
                    fecha_actual = cal_hoy.getTime();

                    diff = myFechaFinal.getTime() - fecha_actual.getTime();
                    if(diff > 0) {
                        cal_any.setTime(fecha_actual);
                        myFechaFinal = cal_any.getTime();
                    }


                    Utils.Escriure("ZOOM_OUT_GRAFICA " + "xxx --- " + "No zoom OUT");
                }
            }

            // Labels and date fields are updated for every range change, including zooming in,
            // where they become the exact visible min and max.
            SimpleDateFormat myFormat = new SimpleDateFormat("dd/MM/yyyy");
            data_picker_inici.setText(myFormat.format(myFechaInicio));
            data_picker_final.setText(myFormat.format(myFechaFinal));

            fecha_inicio = myFechaInicio;
            fecha_final = myFechaFinal;

            // Refetch when idle, when the zoom-out branch ran, or when the new range needs a
            // different resolution than the label shown. The label check uses txt_time, which
            // still holds the old range's label, so zooming from a 30-day range to 2 days changes
            // it and refetches even during a request.
            if(!isRequestingData || !txt_time.getText().equals(getGraphTypeResolution()) || isZoomOut) {
                shouldReloadSelectedAppliances = true;
                formatTimeFormatLabel();
                isRequestingData = true;
                loadGraphView();
            }

        };

        // HIFunction passes the listed properties to the consumer when Highcharts fires
        // afterSetExtremes.
        events.setAfterSetExtremes(new HIFunction(consumer, properties));

        HIXAxis xaxis = new HIXAxis();
        xaxis.setType("datetime");
        xaxis.setEvents(events);

        options.setXAxis(new ArrayList<HIXAxis>(Collections.singletonList(xaxis)));

        HIYAxis yaxis = new HIYAxis();
        yaxis.setTitle(new HITitle());
        // The y-axis title is the currency in cost mode and a single space otherwise.
        if (isCostSelected) {
            yaxis.getTitle().setText(SingletonMirubee.getInstance().getUserCurrency());
        } else {
            yaxis.getTitle().setText(" ");
        }
        options.setYAxis(new ArrayList<HIYAxis>(Collections.singletonList(yaxis)));

        HILegend legend = new HILegend();
        // The legend is switched off, as are credits and exporting below.
        legend.setEnabled(false);
        options.setLegend(legend);

        HICredits credits = new HICredits();
        credits.setEnabled(false);
        options.setCredits(credits);

        HIPlotOptions plotOptions = new HIPlotOptions();
        // Area defaults: no markers, a one-pixel line, and a one-pixel hover line.
        plotOptions.setArea(new HIArea());

        HIMarker hiMarker = new HIMarker();
        hiMarker.setEnabled(false);
        plotOptions.getArea().setMarker(hiMarker);

        plotOptions.getArea().setLineWidth(1);

        HIExporting exporting = new HIExporting();
        exporting.setEnabled(false);
        options.setExporting(exporting);
        HIStates hiStates = new HIStates();
        HIHover hiHover = new HIHover();
        hiHover.setLineWidth(1);
        hiStates.setHover(hiHover);
        plotOptions.getArea().setStates(hiStates);

        options.setPlotOptions(plotOptions);

        // Localized month and weekday names are taken from string resources so the chart's date
        // labels follow the app language.
        ArrayList<String> month_complete = new ArrayList<>();
        month_complete.add(getString(R.string.moment_month_complete_1));
        month_complete.add(getString(R.string.moment_month_complete_2));
        month_complete.add(getString(R.string.moment_month_complete_3));
        month_complete.add(getString(R.string.moment_month_complete_4));
        month_complete.add(getString(R.string.moment_month_complete_5));
        month_complete.add(getString(R.string.moment_month_complete_6));
        month_complete.add(getString(R.string.moment_month_complete_7));
        month_complete.add(getString(R.string.moment_month_complete_8));
        month_complete.add(getString(R.string.moment_month_complete_9));
        month_complete.add(getString(R.string.moment_month_complete_10));
        month_complete.add(getString(R.string.moment_month_complete_11));
        month_complete.add(getString(R.string.moment_month_complete_12));

        ArrayList<String> weekdays = new ArrayList<>();
        weekdays.add(getString(R.string.weekday_regular_0));
        weekdays.add(getString(R.string.weekday_regular_1));
        weekdays.add(getString(R.string.weekday_regular_2));
        weekdays.add(getString(R.string.weekday_regular_3));
        weekdays.add(getString(R.string.weekday_regular_4));
        weekdays.add(getString(R.string.weekday_regular_5));
        weekdays.add(getString(R.string.weekday_regular_6));

        ArrayList<String> month_one_char = new ArrayList<>();
        month_one_char.add(getString(R.string.moment_month_one_char_1));
        month_one_char.add(getString(R.string.moment_month_one_char_2));
        month_one_char.add(getString(R.string.moment_month_one_char_3));
        month_one_char.add(getString(R.string.moment_month_one_char_4));
        month_one_char.add(getString(R.string.moment_month_one_char_5));
        month_one_char.add(getString(R.string.moment_month_one_char_6));
        month_one_char.add(getString(R.string.moment_month_one_char_7));
        month_one_char.add(getString(R.string.moment_month_one_char_8));
        month_one_char.add(getString(R.string.moment_month_one_char_9));
        month_one_char.add(getString(R.string.moment_month_one_char_10));
        month_one_char.add(getString(R.string.moment_month_one_char_11));
        month_one_char.add(getString(R.string.moment_month_one_char_12));

        HILang hiLang = new HILang();
        // shortMonths receives the one-character month list, and the full names go to months.
        hiLang.setShortMonths(month_one_char);
        hiLang.setMonths(month_complete);
        hiLang.setWeekdays(weekdays);
        chartView.lang = hiLang;

        // Series are set only for a non-null list. Both callers always pass one.
        if (series != null) {
            options.setSeries(series);
        }

        chartView.setOptions(options);

        // Any previous chart view is removed before the new one is added, so only one chart exists
        // in the frame.
        frame_hc.removeAllViews();
        frame_hc.addView(chartLayoutView);
    }

    /**
     * Toggles one solar series from its row: flips the checkbox text, updates the visibility flag
     * for the key in the row's tag, and redraws from the cached solar response without fetching.
     * An unknown key changes only the checkbox.
     */
    private void checkSolarSelected(View v) {
        TextView checkbox = (TextView) v.findViewById(R.id.checkbox);
        String nom_id = v.getTag().toString();
        // an empty checkbox becomes selected
        boolean isSelected = checkbox.getText().equals("");

        // The checkbox text is the stored state: empty means hidden, and the glyph means shown.
        if(isSelected == false) {
            checkbox.setText("");
        } else {
            checkbox.setText("\uf00c");
        }

        switch (nom_id) {
            case "total_consumption":
                visible_total_consumption = isSelected;
                break;
            case "generated_energy":
                visible_generated_energy = isSelected;
                break;
            case "purchased_energy":
                visible_purchased_energy = isSelected;
                break;
            case "self_consumption":
                visible_self_consumption = isSelected;
                break;
            case "self_production":
                visible_self_production = isSelected;
                break;
            case "exported_energy":
                visible_exported_energy = isSelected;
                break;
        }
        // Redraws from the cache without fetching. If no solar response is cached yet, the no-data
        // text is shown.
        loadSolarScreenData(originalSolarServerData);
    }

    /**
     * Toggles one channel's selection from its row, keeping appliancesListSelected in step with
     * the checkbox. It then redraws from the cached response. Since shouldReloadSelectedAppliances
     * is false by then, the rows are not rebuilt.
     */
    private void checkSelected(View v) {
        TextView checkbox = (TextView) v.findViewById(R.id.checkbox);
        String appliance_token = v.getTag().toString();
        // an empty checkbox becomes selected
        boolean isSelected = checkbox.getText().equals("");

        if(isSelected == false) {
            checkbox.setText("");
            // The contains checks keep the list free of duplicate tokens.
            if(appliancesListSelected.contains(appliance_token)) {
                appliancesListSelected.remove(appliance_token);
            }
        } else {
            checkbox.setText("\uf00c");
            if(!appliancesListSelected.contains(appliance_token)) {
                appliancesListSelected.add(appliance_token);
            }
        }
        // Redraws from the cache without fetching.
        loadScreenData(originalServerData);
    }

    /**
     * Shows the start-date dialog seeded from fecha_inicio. The dialog is created once, then
     * updated on each show because pickers and zoom change the date. Any exception is only logged.
     */
    private void MostrarCalendario_inici(View v){
        try {
            Utils.Escriure("calendari XXX" + " inici");
            Calendar c = Calendar.getInstance();
            c.setTime(fecha_inicio);
            if(dialogData_in == null) {
                dialogData_in = new DatePickerDialog(v.getContext(), new PickDate_Inicio(), c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
            }
            dialogData_in.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
            dialogData_in.show();

        }catch(Exception ex){
            Utils.Escriure("calendari XXX" + " inici ex:" + ex.toString());
        }
    }

    /**
     * Shows the end-date dialog seeded from fecha_final. It follows the same create-once and
     * update-on-show pattern as the start dialog, and exceptions are only logged.
     */
    private void MostrarCalendario_final(View final_item) {
        try {
            Utils.Escriure("calendari XXX" + " final");
            Calendar c = Calendar.getInstance();
            c.setTime(fecha_final);
            if(dialogData_fi == null) {
                dialogData_fi = new DatePickerDialog(final_item.getContext(), new PickDate_Final(), c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
            }
            dialogData_fi.updateDate(c.get(Calendar.YEAR), c.get(Calendar.MONTH),c.get(Calendar.DAY_OF_MONTH));
            dialogData_fi.show();

        }catch(Exception ex){
            Utils.Escriure("calendari XXX" + " final ex:" + ex.toString());
        }
    }

    /**
     * Keeps txt_time equal to the resolution for the current dates. The zoom handler compares
     * against this text to decide whether to refetch.
     */
    private void formatTimeFormatLabel() {
        txt_time.setText(getGraphTypeResolution());
    }

    /**
     * Chooses the resolution label from the whole number of days in the range and the line/bar
     * mode.
     */
    private String getGraphTypeResolution() {
        // resolution label depends on the number of days in the selected period
        long diffDates = Math.abs(fecha_final.getTime() - fecha_inicio.getTime());
        // TimeUnit.DAYS.convert truncates. For example, 00:00:00 to 23:59:59 of the same day is
        // 86399000 ms, which is 0 days, giving minutes. One day to the ninth day's 23:59:59 is 8
        // days, giving hours in line mode and days in bar mode.
        long dies = TimeUnit.DAYS.convert(diffDates, TimeUnit.MILLISECONDS);

        String  myResolution;
        // Bands: up to 2 days is minutes, up to 7 is hours, up to 90 is hours (line) or days
        // (bar), up to 365 is days (line) or months (bar), and beyond that is months.
        if( dies <= 2) {
            myResolution = getString(R.string.single_minutes);
        } else if (dies > 2 && dies <= 7) {
            myResolution = getString(R.string.single_hours);
        } else if (dies > 7 && dies <= 90) {
            myResolution = isLineSelected ? getString(R.string.single_hours) : getString(R.string.single_days);
        } else if (dies > 90 && dies <= 365) {
            myResolution = isLineSelected ? getString(R.string.single_days) : getString(R.string.single_months);
        } else {
            myResolution = getString(R.string.single_months);
        }

        return myResolution;
    }

    /**
     * Starts the fetch for the current view on a new thread. Solar uses
     * DataController.getSolarGraph. Consumption uses GroupController when a group is selected and
     * DataController for the building otherwise. Results go through paintSolarData or paintData
     * and errors through errorGetData.
     */
    private void loadGraphView() {
        final Activity a = this;

        // Both the chart and the message are hidden while the request is in flight.
        no_items.setVisibility(View.GONE);
        frame_hc.setVisibility(View.GONE);

        if(isSolarSelected) {
            new Thread(new Runnable() {
                @Override
                public void run() {
                    // The dates and flags are read on the worker thread when the call is made, so
                    // the values set just before loadGraphView are the ones sent.
                    DataController.getSolarGraph(a, isLineSelected, fecha_inicio, fecha_final, new DataController.IResposta_getSolarGraph() {
                        @Override
                        public void onSuccess(JSONObject resultat) {

                            paintSolarData(resultat);
                            // The flag is cleared after paintSolarData has posted its work, so the
                            // drawing can still be pending on the UI thread when taps are accepted
                            // again.
                            isRequestingData = false;

                        }

                        @Override
                        public void onFailure(ResponseServices responseServices) {

                            errorGetData(responseServices);
                            isRequestingData = false;
                        }
                    });
                }
            }).start();
        } else {
            new Thread(new Runnable() {
                @Override
                public void run() {

                    // A selected group takes priority, and its data comes from the group endpoint.
                    // Without a group, the building's data is fetched through DataController.
                    Group group = SingletonMirubee.getInstance().getGroupSelected();
                    if (group != null) {
                        GroupController.getGraphDataByPeriod(group, isLineSelected, isCostSelected, fecha_inicio, fecha_final, new GroupController.IResposta_getGraphDataByPeriod() {
                            @Override
                            public void onSuccess(JSONArray resultat) {

                                paintData(resultat);
                                isRequestingData = false;
                            }

                            @Override
                            public void onFailure(ResponseServices responseServices) {

                                errorGetData(responseServices);
                                isRequestingData = false;
                            }
                        });
                    } else {
                        DataController.getGraphDataByPeriod(a, isLineSelected, isCostSelected, fecha_inicio, fecha_final, new DataController.IResposta_getGraphDataByPeriod() {
                            @Override
                            public void onSuccess(JSONArray resultat) {

                                paintData(resultat);
                                isRequestingData = false;
                            }

                            @Override
                            public void onFailure(ResponseServices responseServices) {

                                errorGetData(responseServices);
                                isRequestingData = false;
                            }
                        });
                    }
                }
            }).start();
        }
    }

    /**
     * Moves to the UI thread, stores the response as the cache used by later redraws, and draws
     * it.
     */
    private void paintData(final JSONArray resultat) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                originalServerData = resultat;
                loadScreenData(originalServerData);
            }
        });
    }

    /**
     * Moves to the UI thread, stores the solar response as the cache used by the row toggles and
     * line/bar switch, and draws it.
     */
    private void paintSolarData(final JSONObject resultat) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                originalSolarServerData = resultat;
                loadSolarScreenData(originalSolarServerData);
            }
        });
    }

    /**
     * Shows the loading error text on the UI thread and hides the chart. The cached response is
     * not cleared, so a later toggle redraws the last successful data.
     */
    private void errorGetData(final ResponseServices mError) {
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                no_items.setVisibility(View.VISIBLE);
                no_items.setText(getString(R.string.errorCargandoDatos));
                frame_hc.setVisibility(View.GONE);
            }
        });
    }
}
