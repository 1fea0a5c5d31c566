/*
 * Drives the history, group and solar chart screens under Robolectric against the ApiServer from
 * AppRun. Each test seeds readings, logs in, opens a chart screen from the main activity and reads
 * back the Highcharts options that screen produced. Helpers turn readings into addReading calls,
 * turn each series into a comparable string of local HH:mm times and values, and fire the x axis
 * zoom event by hand. Charts arrive after a background request, so nextChart waits for a new
 * options object before asserting, while bar-mode switches and series toggles are read straight
 * away. The last test checks that pressing the solar set-up twice still leaves one panel.
 */
package com.valrolia.mirubee;

import android.app.Activity;
import android.app.Fragment;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.highsoft.highcharts.Common.HIChartsClasses.HIOptions;
import com.highsoft.highcharts.Common.HIChartsClasses.HISeries;
import com.highsoft.highcharts.Core.HIChartContext;
import com.highsoft.highcharts.Core.HIChartView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    /** Epoch seconds of a local time of the day that many days back. */
    private static long at(int daysAgo, int hour, int minute) {
        // Starts from the current local time, so the result depends on the machine's zone and
        // date; zeroing seconds and milliseconds makes the division by 1000 exact, e.g. at(0, 8,
        // 10) is today at 08:10:00.
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    /**
     * Stores the absolute power with current = watts / 230 at 230 V and a direction of -1 for
     * negative watts, 1 otherwise; energy is watts × seconds / 3600, so 1200 W over 600 s is 200
     * Wh.
     */
    private static void reading(ApiServer s, long channel, long time, double watts, int seconds) {
        s.addReading(1, channel, time, Math.abs(watts), 0, 230.0, Math.abs(watts) / 230, watts < 0 ? -1 : 1, seconds);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Class<T> kind) {
        // Takes the next activity start AppRun recorded and fails unless it targets the expected
        // class. It then builds that activity from the same intent and runs it through setup so
        // its views exist.
        Intent next = AppRun.nextStartedActivity();
        assertEquals(kind.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(kind, next).setup().get();
    }

    private static HIOptions options(Activity a) {
        HIChartView view = a.findViewById(R.id.hc);
        // Null while the screen has no chart view, which nextChart treats as not ready yet.
        return view == null ? null : view.getOptions();
    }

    /** Waits for a chart other than the one given, then lets the request's thread finish. */
    private static HIOptions nextChart(Activity a, HIOptions previous) {
        // Compares by reference, so only a freshly installed options object ends the wait; 8000
        // bounds it.
        AppRun.idleUntil(() -> options(a) != null && options(a) != previous, 8000);
        AppRun.idle(100);
        return options(a);
    }

    /** Each series as "name type: HH:mm=value ...", the way the chart received it. */
    private static List<String> series(HIOptions options) {
        // Formats in the default zone, matching at(), so points print at the same local HH:mm the
        // readings were seeded with.
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        List<String> out = new ArrayList<>();
        for (HISeries s : options.getSeries()) {
            StringBuilder b = new StringBuilder(s.getName() + " " + s.getType() + ":");
            for (Object o : s.getData()) {
                // Each point is an [x, y] pair with x in epoch milliseconds.
                Number[] p = (Number[]) o;
                // Adding 0.0f turns a negative zero into 0.0, so empty buckets print as 0.0
                // whatever their sign; values print as floats, e.g. 0.0456.
                b.append(' ').append(hm.format(new Date(p[0].longValue()))).append('=').append(p[1].floatValue() + 0.0f);
            }
            out.add(b.toString());
        }
        return out;
    }

    private static String text(Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** What the chart's renderer reports after the user drags over [min, max] (or resets the zoom). */
    private static void extremes(HIOptions options, long min, long max, long dataMin, long dataMax) {
        // Values go in as doubles in epoch milliseconds, like the points' x values.
        Map<String, Object> p = new HashMap<>();
        p.put("min", (double) min);
        p.put("max", (double) max);
        p.put("dataMin", (double) dataMin);
        p.put("dataMax", (double) dataMax);
        // Calls the first x axis's afterSetExtremes handler directly, so the screen reacts as if
        // the renderer had fired it.
        options.getXAxis().get(0).getEvents().getAfterSetExtremes().getConsumer().accept(new HIChartContext(p));
    }

    @Test
    public void historyChartShowsOneSeriesPerChannelWithModesSelectionAndZoom() {
        ApiServer s = AppRun.resetWithoutReadings();
        reading(s, 1, at(0, 8, 0), 1200, 600); // 200 Wh
        reading(s, 2, at(0, 8, 0), 300, 600); // 50 Wh
        reading(s, 1, at(0, 8, 10), 600, 600); // 100 Wh
        New_Activity main = AppRun.startLoggedIn("demo@energy-app.example", "DEMO_PASSWORD", New_Activity.class);
        AppRun.idle(500);
        main.findViewById(R.id.FrameGhraphBarra).performClick();
        Activity_Grafica_Barra chart = open(Activity_Grafica_Barra.class);

        // With no dates chosen the screen covers today only at minute resolution. It lists all
        // three channels even when one has no readings.
        HIOptions shown = nextChart(chart, null);
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals(today + " " + today, text(chart, R.id.data_picker_inici) + " " + text(chart, R.id.data_picker_final));
        assertEquals(chart.getString(R.string.single_minutes), text(chart, R.id.txt_time));
        assertEquals(Arrays.asList("General consumption line: 08:00=200.0 08:10=100.0", "Fridge line: 08:00=50.0",
                "Washing machine line:"), series(shown));

        // Zooming to 08:05–08:30 drops the 08:00 bucket, leaving only 08:10 for the general line
        // and nothing for the fridge.
        extremes(shown, at(0, 8, 5) * 1000, at(0, 8, 30) * 1000, at(0, 8, 0) * 1000, at(0, 8, 10) * 1000);
        shown = nextChart(chart, shown);
        assertEquals(Arrays.asList("General consumption line: 08:10=100.0", "Fridge line:", "Washing machine line:"), series(shown));
        extremes(shown, at(0, 8, 10) * 1000, at(0, 8, 10) * 1000, at(0, 8, 10) * 1000, at(0, 8, 10) * 1000);
        shown = nextChart(chart, shown); // reset zoom: 25 min widened by 1.5 x 25 min on each side
        assertEquals("General consumption line: 08:00=200.0 08:10=100.0", series(shown).get(0));

        // Moving the start five days back switches to hourly buckets, so the general line's 200 Wh
        // at 08:00 and 100 Wh at 08:10 merge into 300 Wh at 08:00.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -5);
        chart.findViewById(R.id.Calendario_inici).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // Calendar.MONTH is zero-based, as DatePickerDialog expects, so it passes unchanged.
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown = nextChart(chart, shown);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(start.getTime()), text(chart, R.id.data_picker_inici));
        assertEquals(chart.getString(R.string.single_hours), text(chart, R.id.txt_time));
        assertEquals("General consumption line: 08:00=300.0", series(shown).get(0));

        // Money mode rescales the same buckets: 300 Wh is 0.3 kWh × 0.152 = 0.0456, and the
        // fridge's 50 Wh gives 0.0076.
        chart.findViewById(R.id.modo_euro).performClick();
        shown = nextChart(chart, shown);
        assertEquals("\u20ac", options(chart).getYAxis().get(0).getTitle().getText());
        assertEquals(Arrays.asList("General consumption line: 08:00=0.0456", "Fridge line: 08:00=0.0076",
                "Washing machine line:"), series(shown)); // Wh / 1000 x 0.152
        // Switching to columns is read right away rather than through nextChart, so the new type
        // is expected without waiting for another options object.
        chart.findViewById(R.id.modo_barra).performClick();
        assertEquals("General consumption column: 08:00=0.0456", series(options(chart)).get(0));

        // Opens the channel list. The row tagged "1;1" is the main line, and clicking it hides
        // that series, leaving two.
        chart.findViewById(R.id.rel_ojo).performClick();
        View mainRow = chart.findViewById(R.id.ln_appliances).findViewWithTag("1;1");
        assertEquals("L1", ((TextView) mainRow.findViewById(R.id.text)).getText().toString());
        mainRow.performClick();
        assertEquals(Arrays.asList("Fridge column: 08:00=0.0076", "Washing machine column:"), series(options(chart)));
    }

    @Test
    public void groupHistoryChartNamesTheSeriesByChannelDescription() {
        ApiServer s = AppRun.resetWithoutReadings();
        reading(s, 2, at(0, 9, 0), 300, 600);
        // Choosing group 1 before login makes the screen name each series by group and channel
        // description; 300 W over 600 s is 50 Wh.
        RuntimeEnvironment.getApplication().getSharedPreferences("MIRUBEE", 0).edit().putInt("group_selected", 1).commit();
        New_Activity main = AppRun.startLoggedIn("demo@energy-app.example", "DEMO_PASSWORD", New_Activity.class);
        AppRun.idle(500);
        main.findViewById(R.id.FrameGhraphBarra).performClick();
        Activity_Grafica_Barra chart = open(Activity_Grafica_Barra.class);

        assertEquals(Arrays.asList("Demo home - Main line:", "Demo home - Kitchen line: 09:00=50.0", "Demo home - Laundry line:"),
                series(nextChart(chart, null)));
    }

    @Test
    public void solarChartsShowTheSixSeriesTotalsAndPercentages() {
        ApiServer s = AppRun.resetWithoutReadings();
        // Marks the building as solar and appliance 2 as a panel, so the solar mode has data to
        // split.
        s.store().find("buildings", 1).put("is_solar", "true");
        s.store().find("appliances", 2).put("appliance_type_id", "solar_panel");
        // Both days get the same readings, so a one-day view gives the same figures whichever day
        // it covers: 1200 Wh at 08:00, and at 13:00 600 Wh with negative sign plus 2000 Wh on
        // channel 3.
        for (int day = 0; day <= 1; day++) {
            reading(s, 1, at(day, 8, 0), 1200, 3600);
            reading(s, 1, at(day, 13, 0), -600, 3600);
            reading(s, 3, at(day, 13, 0), 2000, 3600);
        }
        New_Activity main = AppRun.startLoggedIn("demo@energy-app.example", "DEMO_PASSWORD", New_Activity.class);
        AppRun.idle(500);
        main.findViewById(R.id.FrameGhraphBarra).performClick();
        Activity_Grafica_Barra chart = open(Activity_Grafica_Barra.class);
        HIOptions shown = nextChart(chart, null);

        chart.findViewById(R.id.modo_solar).performClick();
        shown = nextChart(chart, shown);
        // per bucket: self-consumption = generated - exported, total = purchased + self-consumption
        assertEquals(Arrays.asList("total_consumption area: 08:00=1200.0 13:00=1400.0",
                "generated_energy area: 08:00=0.0 13:00=-2000.0", "purchased_energy line: 08:00=1200.0 13:00=0.0",
                "self_consumption line: 08:00=0.0 13:00=-1400.0", "self_production line: 08:00=0.0 13:00=1400.0",
                "exported_energy line: 08:00=0.0 13:00=-600.0"), series(shown));
        // 1200 + 1400 = 2600 Wh consumed; 54 % is 1400 / 2600 rounded and 70 % is 1400 / 2000.
        assertEquals("2.60 kWh 1.20 kWh 2.00 kWh 1.40 kWh 1.40 kWh 0.60 kWh 54 % 70 %", solarFigures(chart));

        chart.finish();
        // The solar screen opened from the drawer starts with only the consumption and generation
        // series, and its totals match the first screen's.
        main.onNavigationDrawerItemSelected(New_Activity.GRAFICA_SOLAR);
        Activity_Grafica_Barra_Solar yesterday = open(Activity_Grafica_Barra_Solar.class);
        shown = nextChart(yesterday, null);
        assertEquals(Arrays.asList("total_consumption area: 08:00=1200.0 13:00=1400.0",
                "generated_energy area: 08:00=0.0 13:00=-2000.0"), series(shown));
        assertEquals("2.60 kWh 1.20 kWh 2.00 kWh 1.40 kWh 1.40 kWh 0.60 kWh 54 % 70 %", solarFigures(yesterday));
        // Toggling exported energy adds that series; bar mode then draws it as columns while the
        // two area series become lines.
        yesterday.findViewById(R.id.exported_energy).performClick();
        yesterday.findViewById(R.id.modo_barra).performClick();
        assertEquals(Arrays.asList("total_consumption line: 08:00=1200.0 13:00=1400.0",
                "generated_energy line: 08:00=0.0 13:00=-2000.0", "exported_energy column: 08:00=0.0 13:00=-600.0"),
                series(options(yesterday)));
    }

    /**
     * Joins the eight figure fields in a fixed order with single spaces, so one assertion checks
     * them all.
     */
    private static String solarFigures(Activity a) {
        StringBuilder b = new StringBuilder();
        for (int id : new int[]{R.id.total_consumption_value, R.id.purchased_energy_value, R.id.generated_energy_value,
                R.id.self_consumption_value, R.id.self_production_value, R.id.exported_energy_value,
                R.id.percentage_self_production_value, R.id.percentage_self_consumption_value}) {
            b.append(b.length() == 0 ? "" : " ").append(text(a, id));
        }
        return b.toString();
    }

    /**
     * Counts building 1's appliances typed as panels, which shows whether a second set-up added
     * another.
     */
    private static long solarPanels(ApiServer s) {
        return s.store().appliancesOf(1).stream().filter(a -> "solar_panel".equals(a.get("appliance_type_id"))).count();
    }

    /**
     * The fragment currently in the main container; its class tells which screen the user sees.
     */
    private static Fragment shownIn(New_Activity main) {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    @Test
    public void solarSetUpRegistersAPanelOnceAndOpensTheMeters() {
        ApiServer s = AppRun.resetWithoutReadings();
        New_Activity main = AppRun.startLoggedIn("demo@energy-app.example", "DEMO_PASSWORD", New_Activity.class);
        AppRun.idle(500);
        // Solar mode on the circular screen shows the empty-solar screen while the building has no
        // panel.
        main.findViewById(R.id.FrameGhraphCircular).performClick();
        AppRun.idle(1000);
        main.findViewById(R.id.modo_solar).performClick();
        AppRun.idle(1000);
        assertEquals(FragmentSolarEmpty.class, shownIn(main).getClass());
        // Pressing the meters button registers a panel for the current year with an empty name and
        // moves to the meters list.
        shownIn(main).getView().findViewById(R.id.metters).performClick();
        AppRun.idle(500);
        assertEquals(1, solarPanels(s));
        // The new panel is taken as the last appliance of building 1.
        Map<String, Object> panel = s.store().appliancesOf(1).get(s.store().appliancesOf(1).size() - 1);
        assertEquals("solar_panel " + Calendar.getInstance().get(Calendar.YEAR) + " ''",
                panel.get("appliance_type_id") + " " + panel.get("year") + " '" + panel.get("name") + "'");
        assertEquals(FragmentMedidores.class, shownIn(main).getClass());

        main.onNavigationDrawerItemSelected(New_Activity.GRAFICA_SOLAR);
        Activity_Grafica_Barra_Solar chart = open(Activity_Grafica_Barra_Solar.class);
        // The help icon brings the main activity back to the empty-solar screen. Pressing meters
        // there again must still leave exactly one panel.
        chart.findViewById(R.id.txt_time).performClick(); // the help icon
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
        assertEquals(FragmentSolarEmpty.class, shownIn(main).getClass());
        AppRun.idle(1000); // the screen looks the building's appliances up
        shownIn(main).getView().findViewById(R.id.metters).performClick();
        AppRun.idle(500);
        assertEquals(1, solarPanels(s));
        assertEquals(FragmentMedidores.class, shownIn(main).getClass());
    }
}
