/*
 * Shows a solar energy chart for a chosen date range. A JSON response for the range is fetched on
 * a background thread, cached, and rendered with Highcharts as up to six series plus kWh totals
 * and percentages. The range (fecha_inicio/fecha_final), the line/bar mode, six visibility flags
 * and the cached response are shared by all methods. onCreate sets defaults and Inicialitzar
 * starts the first fetch. Date pickers and chart zooms rewrite the range and call loadGraphView to
 * refetch, while mode switches and series toggles only redraw the cached response through
 * loadScreenData.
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
import android.view.View.OnClickListener;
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
import com.valrolia.controller.DataController;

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
 * All views and state live in fields so the anonymous listeners, the two date picker listeners and
 * the chart zoom callback can read and rewrite the same values.
 */
public class Activity_Grafica_Barra_Solar extends FragmentActivity
{
    /**
     * Range that is shown and requested. The start normally sits at 00:00:00 and the end at
     * 23:59:59 of their days, but after a chart zoom they hold the zoomed extremes as they are.
     */
    private Date fecha_inicio, fecha_final;
    private ImageView Calendario_inici, Calendario_final;
    private TextView data_picker_inici, data_picker_final;
    /**
     * Each dialog is created on its first tap and kept; the listeners hide it rather than dismiss
     * it, so the same instance is shown again later.
     */
    private DatePickerDialog dialogData_in, dialogData_fi;

    private RelativeLayout rel_ojo;
    private ImageView fletxa_down;
    /**
     * Whether the series selection panel ln_appliances is open; tapping rel_ojo toggles it.
     */
    private boolean showLayoutSelectAppliance;

    private TextView modo_barra, modo_linia;

    private LinearLayout ln_appliances;

    private FrameLayout frame_hc;
    private TextView txt_time;
    private TextView no_items;

    private TextView total_consumption_value, generated_energy_value, purchased_energy_value;
    private TextView self_consumption_value, exported_energy_value, self_production_value;
    private TextView percentage_self_consumption_value, percentage_self_production_value;

    /**
     * True for line mode (modo_linia highlighted), false for bar mode. It decides the chart type
     * of each series and is also sent with every data request.
     */
    private boolean isLineSelected;
    private HIChartView chartView;

    /**
     * Set while a fetch is running so loadGraphView starts at most one request at a time; the
     * fetch callbacks clear it.
     */
    private boolean isRequestingData;
    /**
     * Last successful response, null until one arrives. Mode switches and series toggles redraw
     * from it without a new request.
     */
    private JSONObject originalServerData;

    /**
     * One flag per series. loadScreenData draws a series only when its flag is true, and
     * checkSelected keeps each flag in step with its row's check mark. Only the first two start
     * true.
     */
    private boolean visible_total_consumption;
    private boolean visible_generated_energy;
    private boolean visible_purchased_energy;
    private boolean visible_self_consumption;
    private boolean visible_exported_energy;
    private boolean visible_self_production;

    /**
     * Hex colors without a leading '#', the form HIColor.initWithHexValue takes; InicialitzarItems
     * prepends '#' for Color.parseColor. Each color is shared by a chart series and its selector
     * row.
     */
    private static final String total_consumptionColor = "9ADB26";
    private static final String generated_energyColor ="EEEA17";
    private static final String purchased_energyColor = "7B62CC";
    private static final String self_consumptionColor = "E67E23";
    private static final String exported_energyColor = "558987";
    private static final String self_productionColor = "DE1741";


    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.grafica_solar);

        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");

        // Each flag is set before its row is built so the row's initial check mark matches it. The
        // string tag passed here is the key checkSelected later switches on.
        LinearLayout total_consumption = findViewById(R.id.total_consumption);
        visible_total_consumption = true;
        InicialitzarItems(total_consumption, "total_consumption", getString(R.string.totalConsumption), total_consumptionColor, visible_total_consumption);
        LinearLayout generated_energy = findViewById(R.id.generated_energy);
        visible_generated_energy = true;
        InicialitzarItems(generated_energy, "generated_energy", getString(R.string.generatedEnergy), generated_energyColor, visible_generated_energy);
        LinearLayout purchased_energy = findViewById(R.id.purchased_energy);
        visible_purchased_energy = false;
        InicialitzarItems(purchased_energy, "purchased_energy", getString(R.string.purchasedEnergy), purchased_energyColor, visible_purchased_energy);
        LinearLayout self_consumption = findViewById(R.id.self_consumption);
        visible_self_consumption = false;
        InicialitzarItems(self_consumption, "self_consumption", getString(R.string.selfConsumption), self_consumptionColor, visible_self_consumption);
        LinearLayout self_production = findViewById(R.id.self_production);
        visible_self_production = false;
        InicialitzarItems(self_production, "self_production", getString(R.string.selfProduction), self_productionColor, visible_self_production);
        LinearLayout exported_energy = findViewById(R.id.exported_energy);
        visible_exported_energy = false;
        InicialitzarItems(exported_energy, "exported_energy", getString(R.string.exportedEnergy), exported_energyColor, visible_exported_energy);

        percentage_self_consumption_value = findViewById(R.id.percentage_self_consumption_value);
        percentage_self_production_value = findViewById(R.id.percentage_self_production_value);
        total_consumption_value = findViewById(R.id.total_consumption_value);
        generated_energy_value = findViewById(R.id.generated_energy_value);
        purchased_energy_value = findViewById(R.id.purchased_energy_value);
        self_consumption_value = findViewById(R.id.self_consumption_value);
        self_production_value = findViewById(R.id.self_production_value);
        exported_energy_value = findViewById(R.id.exported_energy_value);

        ImageView fletxa_left = findViewById(R.id.fletxa_left);
        fletxa_left.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MyDissmis();
            }
        });

        fletxa_down = findViewById(R.id.fletxa_down);
        rel_ojo = findViewById(R.id.rel_ojo);
        rel_ojo.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                showApplicancesShowed();
            }
        });

        txt_time = (TextView) findViewById(R.id.txt_time);
        // The icon font lets txt_time draw a glyph at 25dip. Tapping it closes this screen and
        // asks New_Activity.activityF to show the solar instructions screen.
        final Typeface font = Typeface.createFromAsset(getAssets(), "Pe-icon-7-stroke.ttf");
        txt_time.setTypeface(font);
        txt_time.setTextSize(TypedValue.COMPLEX_UNIT_DIP,25);
        final Activity_Grafica_Barra_Solar act = this;
        txt_time.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                act.finish();
                New_Activity.activityF.showSolarInstructionsScreen();
            }
        });

        // The default range is all of yesterday: start at 00:00:00 and end at 23:59:59 of the
        // previous day, so the first chart covers one day. Milliseconds are not reset and keep
        // those of the current time.
        fecha_inicio = new Date();
        Calendar c = Calendar.getInstance();
        c.setTime(fecha_inicio);
        c.add(Calendar.DAY_OF_MONTH, -1);
        c.set(Calendar.HOUR_OF_DAY, 0);
        c.set(Calendar.MINUTE, 0);
        c.set(Calendar.SECOND, 0);
        fecha_inicio = c.getTime();

        data_picker_inici = (TextView) findViewById(R.id.data_picker_inici);

        String date_1Day_Before = dateFormat.format(fecha_inicio);
        data_picker_inici.setText(date_1Day_Before);

        fecha_final = new Date();
        Calendar c_2 = Calendar.getInstance();
        c_2.setTime(fecha_final);
        c_2.add(Calendar.DAY_OF_MONTH, -1);
        c_2.set(Calendar.HOUR_OF_DAY, 23);
        c_2.set(Calendar.MINUTE, 59);
        c_2.set(Calendar.SECOND, 59);
        fecha_final = c_2.getTime();

        data_picker_final = (TextView) findViewById(R.id.data_picker_final);

        final String date = dateFormat.format(fecha_final);
        data_picker_final.setText(date);


        ln_appliances = findViewById(R.id.ln_appliances);

        frame_hc = findViewById(R.id.frame_hc);

        no_items = findViewById(R.id.no_items);

        modo_barra = findViewById(R.id.modo_barra);
        modo_linia = findViewById(R.id.modo_linia);

        // Both mode buttons flip the mode instead of selecting their own, so tapping the one
        // already active also switches. The flip redraws from the cached response.
        modo_barra.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                lineBarPressed(!isLineSelected,true);
            }
        });
        modo_linia.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                lineBarPressed(!isLineSelected,true);
            }
        });

        Calendario_inici = findViewById(R.id.Calendario_inici);
        Calendario_final = findViewById(R.id.Calendario_final);

        // Each calendar icon opens the picker for its own end of the range; the picker listeners
        // refetch after a date is chosen.
        Calendario_inici.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MostrarCalendario_inici(v);
            }
        });
        Calendario_final.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                MostrarCalendario_final(v);
            }
        });

        // Inicialitzar sets line mode again through lineBarPressed, which also paints both
        // buttons. No redraw is requested there because nothing is cached yet.
        isLineSelected = true;

        Inicialitzar();
    }

    /**
     * Builds one series selector row: label, a check box whose background is a new Drawable from
     * corner_blue's constant state tinted with the series color, the check glyph or empty text,
     * and the tag. The tag must equal one of the case labels in checkSelected, or taps on the row
     * change no flag.
     */
    private void InicialitzarItems(LinearLayout ln_selegible, String tag, String text, String bgColor, boolean visible)
    {
        TextView text_name = (TextView) ln_selegible.findViewById(R.id.text);
        text_name.setText(text);
        TextView checkbox = (TextView) ln_selegible.findViewById(R.id.checkbox);
        Drawable background1 = getDrawable(R.drawable.corner_blue).getConstantState().newDrawable();
        background1.setColorFilter(Color.parseColor("#" + bgColor), PorterDuff.Mode.SRC_IN);
        checkbox.setBackground(background1);
        if (!visible)
        {
            // checkSelected reads visibility back from this text: empty means hidden, the glyph
            // means shown.
            checkbox.setText("");
        }
        else
        {
            checkbox.setText("\uf00c");
        }
        ln_selegible.setTag(tag);

        ln_selegible.setOnClickListener(new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                checkSelected(v);
            }
        });
    }

    private void MyDissmis()
    {
        finish();
    }

    /**
     * Toggles the series selection panel and swaps the arrow image and the background of rel_ojo
     * to match. The flag starts false, so the first tap opens the panel.
     */
    private void showApplicancesShowed()
    {
        showLayoutSelectAppliance = !showLayoutSelectAppliance;
        if (!showLayoutSelectAppliance)
        {
            fletxa_down.setImageDrawable(getDrawable(R.drawable.arrow_down));
            rel_ojo.setBackground(getDrawable(R.drawable.selector_left_white));
            ln_appliances.setVisibility(View.GONE);
        }
        else
        {
            fletxa_down.setImageDrawable(getDrawable(R.drawable.arrow_up));
            rel_ojo.setBackground(getDrawable(R.drawable.selector_left_blue));
            ln_appliances.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Runs once from onCreate: marks the panel closed, selects line mode without a redraw, then
     * starts the first fetch for the default range.
     */
    private void Inicialitzar()
    {
        showLayoutSelectAppliance = false;

        lineBarPressed(true,false);
        loadGraphView();
    }

    /**
     * Applies a mode: bar mode paints modo_barra white on blue and modo_linia plain, line mode the
     * reverse. With loadData true it redraws from originalServerData; it never fetches, so the
     * drawn response is the one requested under the mode current at fetch time.
     */
    private void lineBarPressed(boolean lineSelected, boolean loadData)
    {
        isLineSelected = lineSelected;

        if (!isLineSelected)
        {
            modo_barra.setTextColor(getResources().getColor(R.color.white));
            Utils.mySetBackgroundDrawable(modo_barra, getResources().getDrawable(R.drawable.selector_left_blue));
            modo_linia.setTextColor(getResources().getColor(R.color.Text));
            Utils.mySetBackgroundDrawable(modo_linia, getResources().getDrawable(R.drawable.selector_right_white));
        }

        else
        {
            modo_barra.setTextColor(getResources().getColor(R.color.Text));
            Utils.mySetBackgroundDrawable(modo_barra, getResources().getDrawable(R.drawable.selector_left_white));
            modo_linia.setTextColor(getResources().getColor(R.color.white));
            Utils.mySetBackgroundDrawable(modo_linia, getResources().getDrawable(R.drawable.selector_right_blue));
        }

        if(loadData)
        {
            loadScreenData(originalServerData);
        }
    }

    /**
     * Renders a response: totals come from 'sum', percentages from 'avg', and one chart series per
     * visible flag is built from 'data' aligned with 'time'. A null response or a missing or empty
     * 'time' array shows no_items and hides the chart. Otherwise the chart is shown even when
     * every series is hidden, which gives an empty plot.
     */
    private void loadScreenData(JSONObject dataResult)
    {
        if (dataResult == null)
        {
            no_items.setVisibility(View.VISIBLE);
            frame_hc.setVisibility(View.GONE);
            return;
        }

        ArrayList<HISeries> series = new ArrayList<>();

        JSONObject sum = dataResult.optJSONObject("sum");
        JSONObject avg = dataResult.optJSONObject("avg");
        JSONObject data = dataResult.optJSONObject("data");

        // If 'sum' is absent the labels keep the zeros set by loadGraphView; a key missing inside
        // it gives NaN from optDouble. Each value is divided by 1000 and printed with two decimals
        // as kWh, e.g. 12500 shows as 12.50 kWh, with the default locale's decimal separator.
        if(sum!=null)
        {
            float total_consumption = (float) sum.optDouble("total_consumption") / 1000;
            total_consumption_value.setText(String.format("%.2f kWh",total_consumption));

            float purchased_energy = (float) sum.optDouble("purchased_energy") / 1000;
            purchased_energy_value.setText(String.format("%.2f kWh",purchased_energy));

            float generated_energy = (float) sum.optDouble("generated_energy") / 1000;
            generated_energy_value.setText(String.format("%.2f kWh",generated_energy));

            float self_consumption = (float) sum.optDouble("self_consumption") / 1000;
            self_consumption_value.setText(String.format("%.2f kWh",self_consumption));

            float exported_energy = (float) sum.optDouble("exported_energy") / 1000;
            exported_energy_value.setText(String.format("%.2f kWh",exported_energy));

            float self_production = (float) sum.optDouble("self_consumption") / 1000;
            self_production_value.setText(String.format("%.2f kWh",self_production));
        }

        // Averages arrive as fractions. Each is multiplied by 100 and rounded, so 0.437 shows as
        // 44 %.
        if(avg!=null)
        {
            double self_production = avg.optDouble("self_production") * 100;
            percentage_self_production_value.setText(Math.round(self_production) + " %");

            double self_consumption = avg.optDouble("self_consumption") * 100;
            percentage_self_consumption_value.setText(Math.round(self_consumption) + " %");
        }

        JSONArray timeArray = dataResult.optJSONArray("time");
        if(timeArray!=null && timeArray.length()>0)
        {
            // The first two series are drawn as lines in bar mode and as filled areas in line
            // mode. The other four are lines in line mode and columns in bar mode, stacked by the
            // column plot options set in addChart.
            if (visible_total_consumption)
            {
                JSONArray total_consumptionArray = data.optJSONArray("total_consumption");
                ArrayList<Number[]> dataValues = getData(timeArray, total_consumptionArray,false);

                if (!isLineSelected)
                {
                    AddSerie_Line(series, dataValues, total_consumptionColor, "total_consumption");
                }
                else
                {
                    AddSerie_Area(series, dataValues, total_consumptionColor, "total_consumption");
                }
            }

            if (visible_generated_energy)
            {
                JSONArray generated_energyArray = data.optJSONArray("generated_energy");
                // Generated energy is read with negative true, so it is plotted below zero, e.g.
                // 1500 becomes -1500. Self consumption and exported energy are negated the same
                // way; total and purchased energy stay positive.
                ArrayList<Number[]> dataValues = getData(timeArray, generated_energyArray,true);

                if (!isLineSelected)
                {
                    AddSerie_Line(series, dataValues, generated_energyColor, "generated_energy");
                }

                else
                {
                    AddSerie_Area(series, dataValues, generated_energyColor, "generated_energy");
                }
            }

            if (visible_purchased_energy)
            {
                JSONArray purchased_energyArray = data.optJSONArray("purchased_energy");
                ArrayList<Number[]> dataValues = getData(timeArray, purchased_energyArray,false);
                if (isLineSelected)
                {
                    AddSerie_Line(series, dataValues, purchased_energyColor, "purchased_energy");
                }
                else
                {
                    AddSerie_Bar(series, dataValues, purchased_energyColor, "purchased_energy");
                }
            }

            if (visible_self_consumption)
            {
                JSONArray self_consumptionArray = data.optJSONArray("self_consumption");
                ArrayList<Number[]> dataValues = getData(timeArray, self_consumptionArray,true);
                if (isLineSelected)
                {
                    AddSerie_Line(series, dataValues, self_consumptionColor, "self_consumption");
                }
                else
                {
                    AddSerie_Bar(series, dataValues, self_consumptionColor, "self_consumption");
                }
            }

            if (visible_self_production)
            {
                JSONArray self_productionArray = data.optJSONArray("self_consumption");
                ArrayList<Number[]> dataValues = getData(timeArray, self_productionArray,false);
                if (isLineSelected)
                {
                    AddSerie_Line(series, dataValues, self_productionColor, "self_production");
                }
                else
                {
                    AddSerie_Bar(series, dataValues, self_productionColor, "self_production");
                }
            }

            if (visible_exported_energy)
            {
                JSONArray exported_energyArray = data.optJSONArray("exported_energy");
                ArrayList<Number[]> dataValues = getData(timeArray, exported_energyArray,true);
                if (isLineSelected)
                {
                    AddSerie_Line(series, dataValues, exported_energyColor, "exported_energy");
                }
                else
                {
                    AddSerie_Bar(series, dataValues, exported_energyColor, "exported_energy");
                }
            }

            // The chart frame is made visible before addChart fills it, replacing the hidden state
            // loadGraphView left.
            no_items.setVisibility(View.GONE);
            frame_hc.setVisibility(View.VISIBLE);

            addChart(series);
        }

        else
        {
            no_items.setVisibility(View.VISIBLE);
            frame_hc.setVisibility(View.GONE);
        }
    }

    /**
     * Adds a filled area series whose line and fill share one color. Its markers get radius 0, so
     * single points are not drawn as dots.
     */
    private void AddSerie_Area(ArrayList<HISeries> series, ArrayList<Number[]> dataValues, String color, String name)
    {
        HIArea serie_area = new HIArea();
        serie_area.setType("area");
        serie_area.setName(name);

        HIColor miHiColor = HIColor.initWithHexValue(color);
        serie_area.setColor(miHiColor);
        serie_area.setFillColor(miHiColor);
        serie_area.setData(dataValues);
        HIMarker marker = new HIMarker();
        serie_area.setMarker(marker);
        serie_area.getMarker().setRadius(0);
        series.add(serie_area);
    }

    /**
     * Adds a 1px line series in the given color, with markers of radius 0.
     */
    private void AddSerie_Line(ArrayList<HISeries> series, ArrayList<Number[]> dataValues, String color, String name)
    {
        HILine serie_line = new HILine();
        serie_line.setType("line");
        serie_line.setName(name);
        serie_line.setColor(HIColor.initWithHexValue(color));
        serie_line.setLineWidth(1);
        serie_line.setData(dataValues);
        HIMarker marker = new HIMarker();
        serie_line.setMarker(marker);
        serie_line.getMarker().setRadius(0);
        series.add(serie_line);
    }

    /**
     * Adds a column series. Because addChart sets 'normal' stacking for columns, columns at the
     * same x value stack on one another.
     */
    private void AddSerie_Bar(ArrayList<HISeries> series, ArrayList<Number[]> dataValues, String color, String name)
    {
        HIColumn serie_column = new HIColumn();
        serie_column.setType("column");
        serie_column.setName(name);
        serie_column.setColor(HIColor.initWithHexValue(color));
        serie_column.setLineWidth(1);
        serie_column.setData(dataValues);
        series.add(serie_column);
    }

    /**
     * Pairs time[c] with data[c] into [epoch millis, value] points, looping over the length of
     * timeArray. A missing or non-numeric value becomes NaN through optDouble before any negation.
     */
    private ArrayList<Number[]> getData(JSONArray timeArray, JSONArray dataArray, boolean negative)
    {
        ArrayList<Number[]> dataValues = new ArrayList<>();
        for(int c=0;c<timeArray.length();c++)
        {
            String time = timeArray.optString(c);
            float value = (float) dataArray.optDouble(c);
            if(negative)
            {
                value = value * -1;
            }

            // Each time string is tried as a full date-time, then as a date only, then as a month
            // only. A string none of them parses is dropped, so the result can have fewer points
            // than timeArray has entries.
            Date date = Utils.String_To_Date(time);
            if(date==null)
            {
                date = Utils.String_To_Date_OnlyDate(time);
            }

            if(date==null)
            {
                date = Utils.String_To_Date_OnlyMonth(time);
            }

            if(date!=null)
            {
                // The x value is the parsed Date's own instant; the UTC calendar only carries it,
                // and the time options in addChart decide the zone used for display.
                TimeZone timeZone = TimeZone.getTimeZone("UTC");
                Calendar cal = Calendar.getInstance(timeZone);
                cal.clear();
                cal.setTime(date);

                Number[] grafic_V0 = new Number[2];

                grafic_V0[0] = cal.getTimeInMillis();
                grafic_V0[1] = value;

                dataValues.add(grafic_V0);
            }
        }

        return dataValues;
    }

    /**
     * Builds a fresh chart on each call: inflates view_grafic, configures the Highcharts options,
     * installs the zoom handler and replaces whatever chart frame_hc held. chartView is reassigned
     * every time.
     */
    private void addChart(ArrayList<HISeries> series)
    {
        View view = LayoutInflater.from(this).inflate(R.layout.view_grafic, null, false);

        chartView = view.findViewById(R.id.hc);

        HIOptions options= new HIOptions();

        HIChart HIChart_grafica = new HIChart();
        // Zoom works on the x axis only, so dragging selects a time window and fires the
        // afterSetExtremes handler below.
        HIChart_grafica.setZoomType("x");
        options.setChart(HIChart_grafica);

        // Use the device timezone instead of UTC
        TimeZone timezone = TimeZone.getDefault();
        HITime htime = new HITime();
        htime.setUseUTC(false);
        htime.setTimezone(timezone.getID());
        options.setTime(htime);

        HITitle title = new HITitle();
        title.setText("");
        options.setTitle(title);

        HIEvents events = new HIEvents();

        // Highcharts reads these axis properties when afterSetExtremes fires and passes them to
        // the consumer through HIChartContext.
        String[] itemProperties = {
                "min",
                "max",
                "dataMin",
                "dataMax"
        };

        final Activity_Grafica_Barra_Solar activity = this;
        // Runs after the x axis extremes change. A user zoom gives the zoomed min and max, which
        // become the new range directly. When min and max equal dataMin and dataMax the chart is
        // showing all loaded data, which is treated as a zoom out and the range is widened
        // instead. Either way the pickers and range fields are updated and data is refetched.
        HIConsumer consumer = (HIConsumer<HIChartContext>) (HIChartContext context)->
        {
            Number minNumber = (Number) context.getProperty("min");
            Number maxNumber = (Number) context.getProperty("max");

            Number dataMinNumber = (Number) context.getProperty("dataMin");
            Number dataMaxNumber = (Number) context.getProperty("dataMax");

            Utils.Escriure("Consumer!! min: "+minNumber + " max: "  +  maxNumber);

            Date dateMin = new Date(minNumber.longValue());
            Date dateMax = new Date(maxNumber.longValue());

            boolean isRestore = false;
            if(minNumber.equals(dataMinNumber) && maxNumber.equals(dataMaxNumber))
            {
                isRestore = true;
            }

            Utils.Escriure("ZOOM_OUT_GRAFICA " + "xxx IS zoom out?? " );
            if(isRestore)
            {
                Utils.Escriure("ZOOM_OUT_GRAFICA " + "xxx IS zoom out?? " + "YEEES ");
                // Zoom out: widen the range by 1.5 times its length on each side
                Double inc = Math.abs((activity.fecha_final.getTime() - activity.fecha_inicio.getTime()) / 1000L) * 1.5;
                // Example: the default range spans 86399 s, so inc is 129598.5 and incSeconds
                // 129598, about 1.5 days on each side. The division by 1000 is done in long
                // arithmetic before the multiply, so milliseconds are dropped first.
                int incSeconds =  Integer.valueOf(inc.intValue());

                Calendar cale_dataMin_10 = Calendar.getInstance();
                cale_dataMin_10.setTime(activity.fecha_inicio);
                cale_dataMin_10.add(Calendar.SECOND, -incSeconds);

                Calendar cale_dataMax_10 = Calendar.getInstance();
                cale_dataMax_10.setTime(activity.fecha_final);
                cale_dataMax_10.add(Calendar.SECOND, incSeconds);

                Date dateMin_NoMes_10 = cale_dataMin_10.getTime();
                Date dateMax_NoMes_10 = cale_dataMax_10.getTime();

                // The widened end is capped at 23:59:59 today so the range never extends past the
                // current day.
                Date todayDate_realData = new Date();
                Calendar calendar_realData = Calendar.getInstance();
                calendar_realData.setTime(todayDate_realData);
                calendar_realData.set(Calendar.HOUR_OF_DAY, 23);
                calendar_realData.set(Calendar.MINUTE, 59);
                calendar_realData.set(Calendar.SECOND, 59);
                todayDate_realData = calendar_realData.getTime();

                long diffNovesDates = dateMax_NoMes_10.getTime() - todayDate_realData.getTime();
                if (diffNovesDates > 0)
                {
                    dateMax_NoMes_10 = todayDate_realData;
                    cale_dataMax_10.setTime(dateMax_NoMes_10);
                }

                // Span after capping, compared with 31556900000 ms. Below that limit the widened
                // start and end are used as the new range.
                diffNovesDates = dateMax_NoMes_10.getTime() - dateMin_NoMes_10.getTime();
                BigInteger Miliseconds_1_Any = new BigInteger("31556900000");

                boolean isRestore_oneYear = diffNovesDates < Miliseconds_1_Any.longValue() ;

                Utils.Escriure("ZOOM_OUT_GRAFICA " + "diffNovesDates --- " + diffNovesDates);
                Utils.Escriure("ZOOM_OUT_GRAFICA " + "Miliseconds_1_Any --- " + Miliseconds_1_Any);
                if (isRestore_oneYear)
                {
                    dateMin = cale_dataMin_10.getTime();
                    dateMax = cale_dataMax_10.getTime();
                    Utils.Escriure("ZOOM_OUT_GRAFICA " + "xxx --- " +  "SI ");
                }

                else
                {
                    // Range would exceed one year: show one year from the start date, capped at today
                    Calendar cale_dataMin = Calendar.getInstance();
                    // Span too long: keep the current start and set the end 31556900 s after it,
                    // again capped at 23:59:59 today. The widened dates computed above are
                    // discarded.
                    cale_dataMin.setTime(activity.fecha_inicio);
                    dateMin = cale_dataMin.getTime();

                    Calendar cale_dataMax = Calendar.getInstance();
                    cale_dataMax.setTime(activity.fecha_inicio);
                    cale_dataMax.add(Calendar.SECOND, (int) (Miliseconds_1_Any.longValue()/1000));

                    Date dateMax_NoReset_AnyMes = cale_dataMax.getTime();
                    Date restore_after_a_year = null;

                    Calendar calendar_realyear20S = Calendar.getInstance();
                    calendar_realyear20S.setTime(todayDate_realData);
                    calendar_realyear20S.set(Calendar.HOUR_OF_DAY, 23);
                    calendar_realyear20S.set(Calendar.MINUTE, 59);
                    calendar_realyear20S.set(Calendar.SECOND, 59);
                    restore_after_a_year = calendar_realyear20S.getTime();

                    diffNovesDates = dateMax_NoReset_AnyMes.getTime() - restore_after_a_year.getTime();
                    if (diffNovesDates > 0)
                    {
                        dateMax_NoReset_AnyMes = restore_after_a_year;
                    }

                    dateMax = dateMax_NoReset_AnyMes;
                    Utils.Escriure("ZOOM_OUT_GRAFICA " + "xxx --- " + "No zoom OUT");
                }
            }

            // The pickers show the new range. After a zoom in, the chart's millisecond extremes
            // are stored as they are, so start and end need not fall on 00:00:00 or 23:59:59.
            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");


            activity.data_picker_inici.setText(dateFormat.format(dateMin));
            activity.data_picker_final.setText(dateFormat.format(dateMax));

            activity.fecha_inicio = dateMin;
            activity.fecha_final = dateMax;

            // Refetches for the new range; the response redraws through addChart, which replaces
            // this chart view.
            activity.loadGraphView();
        };

        events.setAfterSetExtremes(new HIFunction(consumer, itemProperties));

        HIXAxis eje_X = new HIXAxis();

        // Datetime axis, matching the epoch millisecond x values built by getData.
        eje_X.setType("datetime");
        eje_X.setEvents(events);
        ArrayList<HIXAxis> ejex = new ArrayList<>(Collections.singletonList(eje_X));
        options.setXAxis(ejex);

        HIYAxis eje_Y = new HIYAxis();
        eje_Y.setTitle(new HITitle());
        eje_Y.getTitle().setText(" ");
        ArrayList<HIYAxis> ejey = new ArrayList<>(Collections.singletonList(eje_Y));
        options.setYAxis(ejey);

        HILegend legend = new HILegend();
        legend.setEnabled(false);
        options.setLegend(legend);

        HICredits credits = new HICredits();
        credits.setEnabled(false);
        options.setCredits(credits);

        // Area series get 1px lines, no markers and a 1px hover line; columns stack with 'normal'.
        HIPlotOptions plotOptions = new HIPlotOptions();
        plotOptions.setArea(new HIArea());
        HIColumn column = new HIColumn();
        column.setStacking("normal");
        plotOptions.setColumn(column);
        HIMarker marker = new HIMarker();
        marker.setEnabled(false);
        plotOptions.getArea().setMarker(marker);
        plotOptions.getArea().setLineWidth(1);

        HIExporting exporting = new HIExporting();
        exporting.setEnabled(false);
        options.setExporting(exporting);

        HIStates states = new HIStates();
        states.setHover(new HIHover());
        states.getHover().setLineWidth(1);
        plotOptions.getArea().setStates(states);

        options.setPlotOptions(plotOptions);

        // Month and weekday names come from string resources so date labels follow the app's
        // language: twelve full month names, twelve short ones and seven weekdays, each in
        // resource order.
        ArrayList<String> months = new ArrayList<>();

        months.add(getString(R.string.moment_month_complete_1));
        months.add(getString(R.string.moment_month_complete_2));
        months.add(getString(R.string.moment_month_complete_3));
        months.add(getString(R.string.moment_month_complete_4));
        months.add(getString(R.string.moment_month_complete_5));
        months.add(getString(R.string.moment_month_complete_6));
        months.add(getString(R.string.moment_month_complete_7));
        months.add(getString(R.string.moment_month_complete_8));
        months.add(getString(R.string.moment_month_complete_9));
        months.add(getString(R.string.moment_month_complete_10));
        months.add(getString(R.string.moment_month_complete_11));
        months.add(getString(R.string.moment_month_complete_12));

        ArrayList<String> shortMonths = new ArrayList<>();

        shortMonths.add(getString(R.string.moment_month_one_char_1));
        shortMonths.add(getString(R.string.moment_month_one_char_2));
        shortMonths.add(getString(R.string.moment_month_one_char_3));
        shortMonths.add(getString(R.string.moment_month_one_char_4));
        shortMonths.add(getString(R.string.moment_month_one_char_5));
        shortMonths.add(getString(R.string.moment_month_one_char_6));
        shortMonths.add(getString(R.string.moment_month_one_char_7));
        shortMonths.add(getString(R.string.moment_month_one_char_8));
        shortMonths.add(getString(R.string.moment_month_one_char_9));
        shortMonths.add(getString(R.string.moment_month_one_char_10));
        shortMonths.add(getString(R.string.moment_month_one_char_11));
        shortMonths.add(getString(R.string.moment_month_one_char_12));

        ArrayList<String> weekDays = new ArrayList<>();

        weekDays.add(getString(R.string.weekday_regular_0));
        weekDays.add(getString(R.string.weekday_regular_1));
        weekDays.add(getString(R.string.weekday_regular_2));
        weekDays.add(getString(R.string.weekday_regular_3));
        weekDays.add(getString(R.string.weekday_regular_4));
        weekDays.add(getString(R.string.weekday_regular_5));
        weekDays.add(getString(R.string.weekday_regular_6));

        HILang lang = new HILang();
        lang.setShortMonths(shortMonths);
        lang.setMonths(months);
        lang.setWeekdays(weekDays);

        chartView.lang = lang;

        // loadScreenData always passes a list here, which is empty when every series is hidden.
        if(series!=null)
        {
            options.setSeries(series);
        }

        chartView.setOptions(options);

        // Removing the old views first keeps exactly one chart in frame_hc.
        frame_hc.removeAllViews();
        frame_hc.addView(view);
    }

    /**
     * Flips a row's check mark, derives visibility from the resulting text, stores it in the flag
     * named by the row's tag and redraws from the cached response without fetching. Before the
     * first response arrives originalServerData is null, so the redraw only shows no_items.
     */
    private void checkSelected(View v)
    {
        TextView checkbox = v.findViewById(R.id.checkbox);

        String tag = (String) v.getTag();

        // Visibility is read from the check box text: empty means hidden, anything else means
        // shown.
        boolean textBoxMostrada = !checkbox.getText().equals("");

        if (!textBoxMostrada)
        {
            checkbox.setText("\uf00c");
        }

        else
        {
            checkbox.setText("");
        }

        boolean visible = checkbox.getText().equals("\uf00c");
        // A tag matching no case updates no flag; the redraw still runs.
        switch (tag)
        {
            case "total_consumption":
                visible_total_consumption = visible;
                break;

            case "generated_energy":
                visible_generated_energy = visible;
                break;

            case "purchased_energy":
                visible_purchased_energy = visible;
                break;

            case "self_consumption":
                visible_self_consumption = visible;
                break;

            case "self_production":
                visible_self_production = visible;
                break;
            case "exported_energy":
                visible_exported_energy = visible;
                break;
        }

        loadScreenData(originalServerData);
    }

    /**
     * Start picker listener: sets the start to 00:00:00 of the picked day and caps it at 23:59:59
     * today. If the span to the current end reaches 31556900000 ms, the start moves to 31556900 s
     * before the end. It then updates the label, hides the dialog and refetches.
     */
    private class PickDate_Inicio implements DatePickerDialog.OnDateSetListener
    {
        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            view.updateDate(year, month, day);
            // GregorianCalendar starts at the current time and only day, month, year, hour, minute
            // and second are overwritten, so the milliseconds of the current time remain.
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.DATE, day);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.HOUR_OF_DAY,0);
            calendar.set(Calendar.MINUTE,0);
            calendar.set(Calendar.SECOND,0);

            fecha_inicio = calendar.getTime();

            // PRIMERO QUE LA FECHA INICIO NO SEA MAYOR QUE HOY
            Date todayDate = new Date();
            Calendar calendar_TODAY = Calendar.getInstance();
            calendar_TODAY.setTime(todayDate);
            calendar_TODAY.set(Calendar.HOUR_OF_DAY,23);
            calendar_TODAY.set(Calendar.MINUTE,59);
            calendar_TODAY.set(Calendar.SECOND,59);
            todayDate = calendar_TODAY.getTime();

            long diff_fecha_inicio_hoy = fecha_inicio.getTime() - todayDate.getTime();
            if (diff_fecha_inicio_hoy > 0)
            {
                fecha_inicio = todayDate;
            }

            // Example: with the end at 23:59:59 of a day and a picked start two years earlier, the
            // span exceeds the limit, so the start becomes the end minus 31556900 s, about 365.24
            // days earlier.
            long diffNovesDates = fecha_final.getTime() - fecha_inicio.getTime();
            BigInteger Miliseconds_1_Any = new BigInteger("31556900000");

            boolean isRestore_oneyear = diffNovesDates  < Miliseconds_1_Any.longValue() ;

            if (!isRestore_oneyear)
            {
                Calendar cale = Calendar.getInstance();
                cale.setTime(fecha_final);
                // 31556900 fits in an int, so the cast keeps the full number of seconds.
                cale.add(Calendar.SECOND, -(int) (Miliseconds_1_Any.longValue()/1000));
                fecha_inicio = cale.getTime();
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            String fecha_seleccionada = dateFormat.format(fecha_inicio);

            data_picker_inici.setText(fecha_seleccionada);

            // hide() leaves the dialog in dialogData_in so the next tap shows the same instance.
            dialogData_in.hide();

            loadGraphView();
        }
    }

    /**
     * End picker listener, the mirror of PickDate_Inicio: the end becomes 23:59:59 of the picked
     * day, capped at 23:59:59 today. When the span reaches the limit it is the end that moves, to
     * 31556900 s after the start, while the start stays.
     */
    private class PickDate_Final implements DatePickerDialog.OnDateSetListener
    {

        @Override
        public void onDateSet(DatePicker view, int year, int month, int day)
        {
            view.updateDate(year, month, day);
            Calendar calendar = new GregorianCalendar();
            calendar.set(Calendar.DATE, day);
            calendar.set(Calendar.MONTH, month);
            calendar.set(Calendar.YEAR, year);
            calendar.set(Calendar.HOUR_OF_DAY,23);
            calendar.set(Calendar.MINUTE,59);
            calendar.set(Calendar.SECOND,59);

            fecha_final = calendar.getTime();

            // PRIMERO QUE LA FECHA FINAL NO SEA MAYOR QUE HOY
            Date todayDate = new Date();
            Calendar calendar_TODAY = Calendar.getInstance();
            calendar_TODAY.setTime(todayDate);
            calendar_TODAY.set(Calendar.HOUR_OF_DAY,23);
            calendar_TODAY.set(Calendar.MINUTE,59);
            calendar_TODAY.set(Calendar.SECOND,59);
            todayDate = calendar_TODAY.getTime();

            long diff_fecha_final_hoy = fecha_final.getTime() - todayDate.getTime();
            if (diff_fecha_final_hoy > 0)
            {
                fecha_final = todayDate;
            }

            long diffNovesDates = fecha_final.getTime() - fecha_inicio.getTime();
            BigInteger Miliseconds_1_Any = new BigInteger("31556900000");

            boolean isRestore_oneyear = diffNovesDates  < Miliseconds_1_Any.longValue() ;
            if (!isRestore_oneyear)
            {
                Calendar cale = Calendar.getInstance();
                cale.setTime(fecha_inicio);
                cale.add(Calendar.SECOND, (int) (Miliseconds_1_Any.longValue()/1000));
                fecha_final = cale.getTime();
            }

            SimpleDateFormat dateFormat = new SimpleDateFormat("dd/MM/yyyy");
            String fecha_seleccionada = dateFormat.format(fecha_final);

            data_picker_final.setText(fecha_seleccionada);

            dialogData_fi.hide();

            loadGraphView();
        }
    }

    /**
     * Opens the start picker on the day in fecha_inicio. The dialog is built once, and updateDate
     * runs on every open because zooms and the end picker can change the range after the dialog
     * was created. Any exception is only logged.
     */
    private void MostrarCalendario_inici(View v)
    {
        try
        {
            Utils.Escriure("calendari XXX inici") ;

            Calendar cal = Calendar.getInstance();
            cal.setTime(fecha_inicio);
            int mYear = cal.get(Calendar.YEAR);
            int mMonth = cal.get(Calendar.MONTH);
            int mDay = cal.get(Calendar.DAY_OF_MONTH);

            if (dialogData_in == null)
            {
                dialogData_in = new DatePickerDialog(v.getContext(), new PickDate_Inicio(), mYear, mMonth, mDay);
            }
            dialogData_in.updateDate(mYear, mMonth, mDay);
            dialogData_in.show();
        }

        catch(Exception e)
        {
            Utils.Escriure("calendari XXX inici ex:"+e.toString());
        }
    }

    /**
     * Same as MostrarCalendario_inici, for the end date in fecha_final and the dialog in
     * dialogData_fi.
     */
    private void MostrarCalendario_final(View v)
    {
        try {
            Utils.Escriure("calendari XXX final");

            Calendar cal = Calendar.getInstance();
            cal.setTime(fecha_final);
            int mYear = cal.get(Calendar.YEAR);
            int mMonth = cal.get(Calendar.MONTH);
            int mDay = cal.get(Calendar.DAY_OF_MONTH);

            if (dialogData_fi == null)
            {
                dialogData_fi = new DatePickerDialog(v.getContext(), new PickDate_Final(), mYear, mMonth, mDay);
            }

            dialogData_fi.updateDate(mYear, mMonth, mDay);
            dialogData_fi.show();
        }

        catch(Exception e)
        {
            Utils.Escriure("calendari XXX final ex:"+e.toString());
        }
    }

    /**
     * Maps the range length in whole days, truncated by TimeUnit.convert, to a resolution label:
     * up to 2 days gives minutes, up to 7 hours, up to 90 hours in line mode or days in bar mode,
     * up to 365 days in line mode or months in bar mode, and longer ranges months. Example: the
     * default range of 86399 s is 0 days, giving minutes.
     */
    private String getGraphTypeResolution()
    {
        String graphTypeResolution;

        long diffInMillies = Math.abs(fecha_final.getTime() - fecha_inicio.getTime());
        long diff_days = TimeUnit.DAYS.convert(diffInMillies, TimeUnit.MILLISECONDS);

        if (diff_days <= 2)
        {
            graphTypeResolution = getString(R.string.single_minutes);
        }

        else if  (diff_days > 2 && diff_days <= 7)
        {
            graphTypeResolution = getString(R.string.single_hours);
        }

        else if  (diff_days > 7 && diff_days <= 90)
        {
            if(isLineSelected)
            {
                graphTypeResolution = getString(R.string.single_hours);
            }
            else
            {
                graphTypeResolution = getString(R.string.single_days);
            }
        }

        else if  (diff_days > 90 && diff_days <= 365)
        {
            if(isLineSelected)
            {
                graphTypeResolution = getString(R.string.single_days);
            }
            else
            {
                graphTypeResolution = getString(R.string.single_months);
            }
        }

        else
        {
            graphTypeResolution = getString(R.string.single_months);
        }
        return graphTypeResolution;
    }


    /**
     * Resets totals and percentages to zero and hides both the chart and no_items so nothing stale
     * shows while loading, then fetches on a new thread with the current mode and range.
     */
    private void loadGraphView()
    {
        percentage_self_consumption_value.setText("0 %");
        percentage_self_production_value.setText("0 %");
        total_consumption_value.setText("0.00 kWh");
        generated_energy_value.setText("0.00 kWh");
        purchased_energy_value.setText("0.00 kWh");
        self_consumption_value.setText("0.00 kWh");
        self_production_value.setText("0.00 kWh");
        exported_energy_value.setText("0.00 kWh");

        no_items.setVisibility(View.GONE);
        frame_hc.setVisibility(View.GONE);

        // If a fetch is already running this returns after the reset, so no second request is made
        // for a newly set range; the running request's result is what gets drawn.
        if(isRequestingData)
        {
            return;
        }

        isRequestingData = true;

        final Activity act = this;
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // paintData and errorGetData post their view work with runOnUiThread, so the
                // callbacks can arrive on any thread. isRequestingData is cleared right after
                // posting, before the drawing itself has run.
                DataController.getSolarGraph(act, isLineSelected, fecha_inicio, fecha_final, new DataController.IResposta_getSolarGraph()
                {
                    @Override
                    public void onSuccess(final JSONObject resultat)
                    {
                        paintData(resultat);
                        isRequestingData = false;
                    }

                    @Override
                    public void onFailure(ResponseServices response)
                    {
                        errorGetData(response);
                        isRequestingData = false;
                    }
                });
            }
        }).start();
    }

    /**
     * Stores the response and draws it on the UI thread. Caching it here is what lets later
     * toggles and mode switches redraw without a fetch.
     */
    private void paintData(final JSONObject resultat)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                originalServerData = resultat;
                loadScreenData(originalServerData);
            }
        });
    }



    /**
     * On failure shows no_items and hides the chart. originalServerData keeps the previous
     * response, so a later toggle or mode switch redraws that older data.
     */
    private void errorGetData(ResponseServices response)
    {
        runOnUiThread(new Runnable()
        {
            @Override
            public void run()
            {
                no_items.setVisibility(View.VISIBLE);
                frame_hc.setVisibility(View.GONE);
            }
        });
    }
}
