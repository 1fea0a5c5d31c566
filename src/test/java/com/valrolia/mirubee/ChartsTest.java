package com.valrolia.mirubee;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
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
import org.robolectric.shadows.ShadowDialog;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ChartsTest {

    private static ApiServer emptyServer() {
        ApiServer s = AppRun.server();
        s.reset();
        s.store().coll("questions").clear();
        for (long c = 1; c <= 3; c++) {
            s.store().clearReadings(1, c);
        }
        return s;
    }

    /** Epoch seconds of a local time of the day that many days back. */
    private static long at(int daysAgo, int hour, int minute) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, -daysAgo);
        c.set(Calendar.HOUR_OF_DAY, hour);
        c.set(Calendar.MINUTE, minute);
        c.set(Calendar.SECOND, 0);
        c.set(Calendar.MILLISECOND, 0);
        return c.getTimeInMillis() / 1000;
    }

    private static void reading(ApiServer s, long channel, long time, double watts, int seconds) {
        s.addReading(1, channel, time, Math.abs(watts), 0, 230.0, Math.abs(watts) / 230, watts < 0 ? -1 : 1, seconds);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Activity> T open(Class<T> kind) {
        Intent next = AppRun.nextStartedActivity();
        assertEquals(kind.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(kind, next).setup().get();
    }

    private static HIOptions options(Activity a) {
        HIChartView view = a.findViewById(R.id.hc);
        return view == null ? null : view.getOptions();
    }

    /** Waits for a chart other than the one given, then lets the request's thread finish. */
    private static HIOptions nextChart(Activity a, HIOptions previous) {
        AppRun.idleUntil(() -> options(a) != null && options(a) != previous, 8000);
        AppRun.idle(100);
        return options(a);
    }

    /** Each series as "name type: HH:mm=value ...", the way the chart received it. */
    private static List<String> series(HIOptions options) {
        SimpleDateFormat hm = new SimpleDateFormat("HH:mm");
        List<String> out = new ArrayList<>();
        for (HISeries s : options.getSeries()) {
            StringBuilder b = new StringBuilder(s.getName() + " " + s.getType() + ":");
            for (Object o : s.getData()) {
                Number[] p = (Number[]) o;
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
        Map<String, Object> p = new HashMap<>();
        p.put("min", (double) min);
        p.put("max", (double) max);
        p.put("dataMin", (double) dataMin);
        p.put("dataMax", (double) dataMax);
        options.getXAxis().get(0).getEvents().getAfterSetExtremes().getConsumer().accept(new HIChartContext(p));
    }

    @Test
    public void historyChartShowsOneSeriesPerChannelWithModesSelectionAndZoom() {
        ApiServer s = emptyServer();
        reading(s, 1, at(0, 8, 0), 1200, 600); // 200 Wh
        reading(s, 2, at(0, 8, 0), 300, 600); // 50 Wh
        reading(s, 1, at(0, 8, 10), 600, 600); // 100 Wh
        New_Activity main = AppRun.startLoggedIn("demo@energy-app.example", "DEMO_PASSWORD", New_Activity.class);
        AppRun.idle(500);
        main.findViewById(R.id.FrameGhraphBarra).performClick();
        Activity_Grafica_Barra chart = open(Activity_Grafica_Barra.class);

        HIOptions shown = nextChart(chart, null);
        String today = new SimpleDateFormat("dd/MM/yyyy").format(new Date());
        assertEquals(today + " " + today, text(chart, R.id.data_picker_inici) + " " + text(chart, R.id.data_picker_final));
        assertEquals("Single minutes", text(chart, R.id.txt_time));
        assertEquals(Arrays.asList("General consumption line: 08:00=200.0 08:10=100.0", "Fridge line: 08:00=50.0",
                "Washing machine line:"), series(shown));

        extremes(shown, at(0, 8, 5) * 1000, at(0, 8, 30) * 1000, at(0, 8, 0) * 1000, at(0, 8, 10) * 1000);
        shown = nextChart(chart, shown);
        assertEquals(Arrays.asList("General consumption line: 08:10=100.0", "Fridge line:", "Washing machine line:"), series(shown));
        extremes(shown, at(0, 8, 10) * 1000, at(0, 8, 10) * 1000, at(0, 8, 10) * 1000, at(0, 8, 10) * 1000);
        shown = nextChart(chart, shown); // reset zoom: 25 min widened by 1.5 x 25 min on each side
        assertEquals("General consumption line: 08:00=200.0 08:10=100.0", series(shown).get(0));

        Calendar start = Calendar.getInstance();
        start.add(Calendar.DATE, -5);
        chart.findViewById(R.id.Calendario_inici).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(start.get(Calendar.YEAR), start.get(Calendar.MONTH), start.get(Calendar.DATE));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shown = nextChart(chart, shown);
        assertEquals(new SimpleDateFormat("dd/MM/yyyy").format(start.getTime()), text(chart, R.id.data_picker_inici));
        assertEquals("Single hours", text(chart, R.id.txt_time));
        assertEquals("General consumption line: 08:00=300.0", series(shown).get(0));

        chart.findViewById(R.id.modo_euro).performClick();
        shown = nextChart(chart, shown);
        assertEquals("\u20ac", options(chart).getYAxis().get(0).getTitle().getText());
        assertEquals(Arrays.asList("General consumption line: 08:00=0.0456", "Fridge line: 08:00=0.0076",
                "Washing machine line:"), series(shown)); // Wh / 1000 x 0.152
        chart.findViewById(R.id.modo_barra).performClick();
        assertEquals("General consumption column: 08:00=0.0456", series(options(chart)).get(0));

        chart.findViewById(R.id.rel_ojo).performClick();
        View mainRow = chart.findViewById(R.id.ln_appliances).findViewWithTag("1;1");
        assertEquals("L1", ((TextView) mainRow.findViewById(R.id.text)).getText().toString());
        mainRow.performClick();
        assertEquals(Arrays.asList("Fridge column: 08:00=0.0076", "Washing machine column:"), series(options(chart)));
    }
}
