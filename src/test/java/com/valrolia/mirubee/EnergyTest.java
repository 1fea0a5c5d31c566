/*
 * Checks the energy breakdown screen reached from the main activity's circular chart frame against
 * seeded readings. It covers per-day and per-month totals in money and kWh, group data and the
 * solar balance. Each reading lasts one hour, so its watts equal its Wh. A load is awaited by
 * clearing the header total and waiting until it is filled again; list rows, their animated bars
 * and the legends are then read as strings.
 */
package com.valrolia.mirubee;

import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.time.LocalDateTime;
import java.time.ZoneId;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class EnergyTest {

    /** One hour of constant power from that local time on. */
    private static void hour(ApiServer s, long channel, String localTime, double watts) {
        // The local date-time is read in the default zone, so the epoch seconds fall on the local
        // day the screen shows; 3600 s makes e.g. 3000 W one 3 kWh hour.
        long t = LocalDateTime.parse(localTime).atZone(ZoneId.systemDefault()).toEpochSecond();
        s.addReading(1, channel, t, Math.abs(watts), 0, 230.0, Math.abs(watts) / 230, watts < 0 ? -1 : 1, 3600);
    }

    private static View openEnergy() {
        New_Activity main = AppRun.startLoggedIn("demo@energy-app.example", "DEMO_PASSWORD", New_Activity.class);
        AppRun.idle(500);
        main.findViewById(R.id.FrameGhraphCircular).performClick();
        AppRun.idle(500);
        // The fragment in the main container is the energy screen opened by the frame's click.
        return main.getFragmentManager().findFragmentById(R.id.container).getView();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /** Taps a view and waits for the load it starts: the header total is emptied and then filled. */
    private static void tapAndLoad(View screen, int id) {
        ((TextView) screen.findViewById(R.id.total)).setText("");
        screen.findViewById(id).performClick();
        AppRun.idleUntil(() -> text(screen, R.id.total).length() > 0, 8000);
    }

    private static void pickDay(View screen, int year, int month, int day) {
        ((TextView) screen.findViewById(R.id.total)).setText("");
        screen.findViewById(R.id.Calendario).performClick();
        DatePickerDialog dialog = (DatePickerDialog) ShadowDialog.getLatestDialog();
        // The month argument is 1-based, but the picker wants 0-based, hence month - 1.
        dialog.updateDate(year, month - 1, day);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The cleared total is only refilled by the picked day's load; 8000 bounds the wait.
        AppRun.idleUntil(() -> text(screen, R.id.total).length() > 0, 8000);
    }

    private static String total(View screen) {
        return text(screen, R.id.total) + " " + text(screen, R.id.total_unit);
    }

    /** Each list row as "value bar% icon", the bar read once its animation is over. */
    private static List<String> rows(View screen) {
        ExpandableListView list = screen.findViewById(R.id.lista_consejos);
        ExpandableListAdapter adapter = list.getExpandableListAdapter();
        List<String> out = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            // A null convertView makes the adapter build a fresh row.
            View row = adapter.getGroupView(i, false, null, list);
            NumberProgressBar bar = row.findViewById(R.id.progressBar);
            // The bar's tag holds its target percentage; the shown progress reaches it once the
            // animation ends, waited for up to 3000.
            AppRun.idleUntil(() -> bar.getProgress() == (Integer) bar.getTag(), 3000);
            out.add(text(row, R.id.lblListHeader) + " " + bar.getProgress() + "% " + text(row, R.id.image));
        }
        return out;
    }

    private static List<String> legends(View screen) {
        ViewGroup box = screen.findViewById(R.id.cont_drawable_Energy);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < box.getChildCount(); i++) {
            out.add(text(box.getChildAt(i), R.id.TextLegend));
        }
        return out;
    }

    @Test
    public void energyByApplianceForADayAndAMonthInMoneyAndKwh() {
        ApiServer s = AppRun.resetWithoutReadings();
        // On the picked day, general is 3 kWh, fridge 0.6 and washing machine 1.2, leaving 1.2 for
        // other. Four days earlier, general is 2 kWh and fridge 0.5.
        hour(s, 1, "2025-03-14T10:00:00", 3000);
        hour(s, 2, "2025-03-14T10:00:00", 600);
        hour(s, 3, "2025-03-14T10:00:00", 1200);
        hour(s, 1, "2025-03-10T10:00:00", 2000);
        hour(s, 2, "2025-03-10T10:00:00", 500);
        View screen = openEnergy();

        pickDay(screen, 2025, 3, 14);
        assertEquals("14/03/2025", text(screen, R.id.data_picker));
        // general 3 kWh x 0.152 = 0.456; fridge 0.0912, washing machine 0.1824, other the rest
        assertEquals("0.5 \u20ac", total(screen));
        // 0.0912, 0.1824 and the 0.1824 remainder round to two decimals; 0.6 / 3 = 20 % and 1.2 /
        // 3 = 40 %, while the header's 0.456 shows one decimal.
        assertEquals(Arrays.asList("0.09 \u20ac 20% D", "0.18 \u20ac 40% g", "0.18 \u20ac 40% f"), rows(screen));
        assertEquals(Arrays.asList("20%", "40%", "40%"), legends(screen));

        tapAndLoad(screen, R.id.modo_kwh);
        assertEquals("3.0 kWh", total(screen));
        assertEquals(Arrays.asList("0.60 kWh 20% D", "1.20 kWh 40% g", "1.20 kWh 40% f"), rows(screen));

        // Month mode covers the picked day's month: 5 kWh in all, fridge 0.6 + 0.5 = 1.1 (22 %),
        // washing machine 1.2 (24 %), other 5 - 2.3 = 2.7 (54 %).
        tapAndLoad(screen, R.id.modo_mes);
        assertEquals("03/2025", text(screen, R.id.data_picker));
        assertEquals("5.0 kWh", total(screen));
        assertEquals(Arrays.asList("1.10 kWh 22% D", "1.20 kWh 24% g", "2.70 kWh 54% f"), rows(screen));
        assertEquals(Arrays.asList("22%", "24%", "54%"), legends(screen));
    }

    @Test
    public void groupEnergyUsesTheGroupsDistribution() {
        ApiServer s = AppRun.resetWithoutReadings();
        hour(s, 1, "2025-03-14T10:00:00", 2000);
        hour(s, 3, "2025-03-14T10:00:00", 500);
        // Selecting group 1 before opening the screen switches it to group data, where solar mode
        // is hidden.
        RuntimeEnvironment.getApplication().getSharedPreferences("MIRUBEE", 0).edit().putInt("group_selected", 1).commit();
        View screen = openEnergy();
        assertEquals(View.GONE, screen.findViewById(R.id.modo_solar).getVisibility());

        pickDay(screen, 2025, 3, 14);
        tapAndLoad(screen, R.id.modo_kwh);
        // The total is channel 1's 2 kWh; channel 3's 0.5 kWh is 25 % of it and the remaining 1.5
        // kWh is 75 %.
        assertEquals("2.0 kWh", total(screen));
        assertEquals(Arrays.asList("0.50 kWh 25% g", "1.50 kWh 75% f"), rows(screen));
    }

    @Test
    public void solarBalanceShowsPurchasedExportedAndTheirDifference() {
        ApiServer s = AppRun.resetWithoutReadings();
        // A solar building with appliance 2 as a panel; the day has 1 kWh bought, 1.5 kWh with
        // negative sign and 2.5 kWh on channel 3.
        s.store().find("buildings", 1).put("is_solar", "true");
        s.store().find("appliances", 2).put("appliance_type_id", "solar_panel");
        hour(s, 1, "2025-03-14T10:00:00", 1000);
        hour(s, 1, "2025-03-14T13:00:00", -1500);
        hour(s, 3, "2025-03-14T13:00:00", 2500);
        View screen = openEnergy();

        pickDay(screen, 2025, 3, 14);
        // general 1 kWh x 0.152 - 1.5 kWh x 0.05 = 0.077; solar_panel -2.5 kWh x 0.152 = -0.38
        assertEquals("0.5 \u20ac", total(screen));
        assertEquals(Arrays.asList("0.46 \u20ac 100% f"), rows(screen));

        tapAndLoad(screen, R.id.modo_solar);
        assertEquals("0.15\u20ac", text(screen, R.id.tvEnergiaComprada)); // 1 kWh x 0.152
        assertEquals("0.08\u20ac", text(screen, R.id.tvEnergiaExportada)); // 1.5 kWh x 0.05
        // 0.07 is the difference of the two displayed amounts, 0.15 - 0.08.
        assertEquals("0.07\u20ac", text(screen, R.id.tvBalance));
        assertEquals("0.23 \u20ac", total(screen)); // self-consumed 1 kWh x 0.152 + exported 0.08
        assertEquals(Arrays.asList("0.14\u20ac", "0.08\u20ac"), legends(screen));

        // Seeded after the screen opened, yet expected once the next day is picked.
        hour(s, 1, "2025-03-15T13:00:00", -1500);
        pickDay(screen, 2025, 3, 15); // exported, nothing self-consumed: one legend
        // 1.5 kWh × 0.05 = 0.075, shown as 0.08.
        assertEquals("0.08 \u20ac", total(screen));
        assertEquals(Arrays.asList("0.08\u20ac"), legends(screen));
    }
}
