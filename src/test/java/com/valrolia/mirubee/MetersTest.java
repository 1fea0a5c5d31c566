/*
 * Robolectric tests for the meter screens: the list with its status dots, the paged detail view,
 * renaming and deleting, channel rows and their appliance links, the three-phase sequence screens,
 * the installation-check and device pages, row and page reuse while scrolling or swiping, and
 * answers that arrive after their screen closed. Each test starts from a reset server with one
 * device stub at Constants.ipDevice, adds any extra meters to building 1 through addMeter before
 * the app opens, then logs in through openMeters or openDetail, which set main. Detail pages are
 * found by the identity of their Device argument, and waits use AppRun's idle helpers with time
 * limits.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.Device;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import apistub.Json;
import apistub.Store;
import devicestub.DeviceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MetersTest {
    /**
     * Every meter added by addMeter points at this address, so one stub answers for all of them.
     */
    private DeviceStub device;
    /**
     * Set by openMeters; null until a test opens the list.
     */
    private New_Activity main;

    @Before
    public void start() {
        AppRun.server().reset();
        device = DeviceStub.start(Constants.ipDevice);
        // Factory reset so fields set by an earlier test, such as the phase sequence or id, do not
        // carry over.
        device.factoryReset();
    }

    /** A device left running would answer as the phone's access point in later tests. */
    @After
    public void stopDevice() {
        device.stop();
    }

    @Test
    public void meterListShowsEachMeterWithItsStatus() {
        // The added meter is row 1; the seeded main meter stays row 0.
        addMeter("clamp_meter_v2", "CM0000001");
        ListView list = openMeters().getView().findViewById(R.id.list);
        View row = list.getChildAt(0);
        assertEquals("Main meter", text(row, R.id.device_sid));
        assertEquals("b", text(row, R.id.icona));
        assertEquals("Single phase | fw: 4.4.100", text(row, R.id.detalls));
        // The main meter answers and shows green, while the added meter's dot is red.
        assertEquals(R.drawable.round_shape_green, dot(row));
        View second = list.getChildAt(1);
        assertEquals("CM0000001", text(second, R.id.device_sid));
        assertEquals(R.drawable.round_shape_red, dot(second));
    }

    @Test
    public void meterDetailPagesBetweenMetersAndOffersNewFirmware() {
        addMeter("clamp_meter_v2", "CM0000001");
        ListView list = openMeters().getView().findViewById(R.id.list);
        // Opening row 0 puts the meter pager on top; its page for meter 0 is found through detail.
        list.getChildAt(0).performClick();
        AppRun.idle(1000);
        FragmentMedidorPager pager = (FragmentMedidorPager) shown();
        View page = detail(0).getView();
        assertEquals("Main meter", text(page, R.id.device_sid));
        // The firmware alert turns visible only after the newer-firmware answer arrives, hence the
        // wait of up to ten seconds.
        AppRun.idleUntil(() -> page.findViewById(R.id.rl_alerta).getVisibility() == View.VISIBLE, 10000);
        assertEquals(View.VISIBLE, page.findViewById(R.id.rl_alerta).getVisibility());
        // On the first page the left arrow is hidden; the right arrow moves the pager to item 1.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.fletxa_left).getVisibility());
        page.findViewById(R.id.fletxa_right).performClick();
        AppRun.idle(1000);
        ViewPager vp = pager.getView().findViewById(R.id.view_pager_medidor);
        assertEquals(1, vp.getCurrentItem());
        assertEquals("CM0000001", text(detail(1).getView(), R.id.device_sid));
    }

    @Test
    public void renameMeter() {
        FragmentMedidorDetalle detail = openDetail();
        // The pencil opens a dialog whose view is the name field.
        detail.getView().findViewById(R.id.llapis).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((TextView) shadowOf(dialog).getView()).setText("Garage meter");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // The header changes only once the server has saved the name.
        AppRun.idleUntil(() -> text(detail.getView(), R.id.device_sid).equals("Garage meter"), 10000);
        assertEquals("Garage meter", text(detail.getView(), R.id.device_sid));
        assertEquals("Garage meter", AppRun.server().store().find("meters", 1).get("description"));
        // Back returns to the list, which must show the new name too.
        main.onBackPressed();
        AppRun.idle(1000);
        ListView list = ((FragmentMedidores) shown()).getView().findViewById(R.id.list);
        assertEquals("Garage meter", text(list.getChildAt(0), R.id.device_sid));
    }

    @Test
    public void deleteMeter() {
        addMeter("clamp_meter_v2", "CM0000001");
        // Deleting the first meter leaves the added meter as the only row.
        openDetail().getView().findViewById(R.id.eliminar_medidor).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idleUntil(() -> shown() instanceof FragmentMedidores, 10000);
        AppRun.idle(500);
        ListView list = ((FragmentMedidores) shown()).getView().findViewById(R.id.list);
        assertEquals(1, list.getChildCount());
        assertEquals("CM0000001", text(list.getChildAt(0), R.id.device_sid));
        assertNull(AppRun.server().store().find("meters", 1));
    }

    @Test
    public void channelsShowEditAndLinkAppliances() {
        openDetail();
        List<FragmentChannel> rows = channelRows();
        assertEquals(3, rows.size());
        // A channel without a description shows its number only.
        assertEquals("CH 1 -", text(rows.get(0).getView(), R.id.channel));
        View kitchen = rows.get(1).getView();
        assertEquals("[Kitchen]", text(kitchen, R.id.descripcio));
        // Tapping the description shows the edit field; saving stores the text on channel "2" of
        // meter 1, and the row shows it in brackets.
        kitchen.findViewById(R.id.descripcio).performClick();
        ((TextView) kitchen.findViewById(R.id.descripcio_edit)).setText("Fridge corner");
        kitchen.findViewById(R.id.guardar).performClick();
        AppRun.idleUntil(() -> text(kitchen, R.id.descripcio).equals("[Fridge corner]"), 10000);
        assertEquals("[Fridge corner]", text(kitchen, R.id.descripcio));
        assertEquals("Fridge corner", AppRun.server().store().channel(AppRun.server().store().find("meters", 1), "2").get("description"));

        View laundry = rows.get(2).getView();
        assertEquals("g", text(laundry, R.id.icon_electrodomestic));
        // Tapping the third row opens the linking screen for channel "3".
        laundry.performClick();
        AppRun.idle(1000);
        View linking = ((FragmentApplianceChannel) shown()).getView();
        GridView grid = linking.findViewById(R.id.gridview);
        grid.getChildAt(0).performClick();
        grid.getChildAt(1).performClick();
        linking.findViewById(R.id.guardar).performClick();
        // The icon changes only after the server has stored the new link, hence the wait.
        AppRun.idleUntil(() -> text(laundry, R.id.icon_electrodomestic).equals("D"), 10000);
        // After the two taps the channel's appliances are exactly [1].
        assertEquals(Arrays.asList(1L), AppRun.server().store().channel(AppRun.server().store().find("meters", 1), "3").get("appliances"));
        assertTrue(shown() instanceof FragmentMedidorPager);
        assertEquals("D", text(laundry, R.id.icon_electrodomestic));
        assertEquals(View.VISIBLE, laundry.findViewById(R.id.icon_electrodomestic).getVisibility());
    }

    @Test
    public void phaseSequenceSetFromTheSpinner() {
        addMeter("wifi_meter_tri", "001EC0AABBCC");
        // The stub reports "132", which the spinner shows as position 1; choosing position 0
        // writes "123".
        device.phasesSequence = "132";
        Spinner spinner = openPhaseSequence().getView().findViewById(R.id.spinner_configuración_trifasica);
        AppRun.idleUntil(() -> spinner.getSelectedItemPosition() == 1, 10000);
        assertEquals(1, spinner.getSelectedItemPosition());
        spinner.setSelection(0);
        // Choosing a position writes it to the device and then shows the manual-configuration
        // success dialog.
        AppRun.idleUntil(() -> dialogSaying(R.string.alert_configuracion_manual_ok) != null, 10000);
        assertEquals("123", device.phasesSequence);
        dialogSaying(R.string.alert_configuracion_manual_ok).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(1000);
        assertTrue(shown() instanceof FragmentMedidorPager);
    }

    @Test
    public void phaseSequenceSetAfterAFirstReadThatGotNoId() {
        addMeter("wifi_meter_tri", "001EC0AABBCC");
        device.phasesSequence = "123";
        openPhaseSequence();
        // opened again, and the meter gives no id to the screen's first read
        openDetail(1).getView().findViewById(R.id.configuracion_trifasica_titulo).performClick();
        device.id = "";
        AppRun.idle(2000);
        // Set back before the choice, so the write that follows reaches the meter.
        device.id = "WIBEEE";
        Spinner spinner = ((ConfiguracionAutomatica) shown()).getView().findViewById(R.id.spinner_configuración_trifasica);
        spinner.setSelection(1);
        AppRun.idleUntil(() -> dialogSaying(R.string.alert_configuracion_manual_ok) != null, 10000);
        // The write uses the chosen position even though the first read got no id.
        assertEquals("132", device.phasesSequence);
    }

    @Test
    public void phaseSequenceFoundFromThePowerReadings() {
        addMeter("wifi_meter_tri", "001EC0AABBCC");
        device.phasesSequence = "123";
        // The configured sequence differs from the wiring, so the automatic check has something to
        // correct.
        device.wiredSequence = "132";
        openPhaseSequence().getView().findViewById(R.id.button_configuracion_automatica).performClick();
        AppRun.idle(1000);
        ((ConfiguracionAutomatica2) shown()).getView().findViewById(R.id.button_siguiente).performClick();
        // Up to twenty seconds: the automatic check reads power before writing the sequence.
        AppRun.idleUntil(() -> dialogSaying(R.string.alert_configuracion_ok) != null, 20000);
        assertEquals("132", device.phasesSequence);
        dialogSaying(R.string.alert_configuracion_ok).getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(1000);
        assertTrue(shown() instanceof FragmentMedidorPager);
    }

    @Test
    public void meterPagesCheckInstallationAndTheDevicesOwnPage() throws Exception {
        long id = addMeter("wifi_meter_tri", "001EC0AABBCC");
        View page = openDetail(1).getView();
        page.findViewById(R.id.comprovacion_configuracion_trifasica_titulo).performClick();
        AppRun.idle(1000);
        WebView web = ((Fragment_Web_View) shown()).getView().findViewById(R.id.web_view);
        // The web view loads the check-installation page of building 1 and this meter, redirected
        // through the server with no header.
        assertTrue(shadowOf(web).getLastLoadedUrl(), shadowOf(web).getLastLoadedUrl()
                .endsWith("?page_redirect=/buildings/1/meters/" + id + "/check_installation&params=no_header"));

        page.findViewById(R.id.calibrar_medidor).performClick();
        // Calibrating opens the device's login page in an outside browser.
        Intent browser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, browser.getAction());
        assertTrue(browser.getDataString().startsWith("http://" + Constants.ipDevice + "/en/loginRedirect.html?"));
        // The URL is fetched over HTTP to show the stub serves it with 200.
        HttpURLConnection c = (HttpURLConnection) new URL(browser.getDataString()).openConnection();
        assertEquals(200, c.getResponseCode());
    }

    @Test
    public void meterRowsKeepTheirOwnStatusWhenTheListScrolls() {
        // Twelve added meters make thirteen rows, more than fit, so scrolling reuses row views.
        for (int i = 10; i < 22; i++) addMeter("clamp_meter_v2", "CM00000" + i);
        ListView list = openMeters().getView().findViewById(R.id.list);
        View first = list.getChildAt(0);
        AppRun.until(() -> dot(first) == R.drawable.round_shape_green);
        // Scrolling to 5 and then 11 moves the main meter's row view onto another meter.
        scroll(list, 5, 11);
        // the main meter's row view now shows an offline meter, and the main meter's polling stays off it
        assertTrue(first.getParent() == list && !text(first, R.id.device_sid).equals("Main meter"));
        // The reused view must turn red for its offline meter and stay off green for seven
        // seconds, which it would not if updates for the main meter still reached it.
        AppRun.until(() -> dot(first) == R.drawable.round_shape_red);
        assertFalse(AppRun.idleUntil(() -> dot(first) == R.drawable.round_shape_green, 7000));
    }

    @Test
    public void linkingKeepsTheChoiceWhenTheGridScrolls() {
        Store store = AppRun.server().store();
        // Twenty ovens make the grid longer than the screen, so scrolling reuses item views.
        for (int i = 0; i < 20; i++) store.createAppliance(store.find("buildings", 1), Json.obj("appliance_type_id", "oven", "name", "Oven " + i));
        openDetail();
        channelRows().get(2).getView().performClick();
        AppRun.idle(1000);
        View linking = ((FragmentApplianceChannel) shown()).getView();
        GridView grid = linking.findViewById(R.id.gridview);
        AppRun.until(() -> grid.getAdapter() != null && grid.getChildCount() > 0);
        grid.getChildAt(0).performClick(); // the fridge in
        grid.getChildAt(1).performClick(); // the channel's washing machine out
        // Far from the first two items, no reused view may carry the active colour from the
        // choices made above.
        scroll(grid, 10, 20);
        int active = main.getResources().getColor(R.color.EnllaçosElementsActius);
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertTrue(((TextView) grid.getChildAt(i).findViewById(R.id.name_electrodomestic)).getCurrentTextColor() != active);
        }
        // Back at the top before saving, so the two taps must have been kept by the adapter, not
        // by the views.
        scroll(grid, 10, 0);
        linking.findViewById(R.id.guardar).performClick();
        AppRun.until(() -> shown() instanceof FragmentMedidorPager);
        assertEquals(Arrays.asList(1L), AppRun.server().store().channel(AppRun.server().store().find("meters", 1), "3").get("appliances"));
    }

    @Test
    public void swipingThroughMetersKeepsOnlyTheNearPages() {
        // Four added meters give five pages.
        for (int i = 10; i < 14; i++) addMeter("clamp_meter_v2", "CM00000" + i);
        openDetail();
        ViewPager vp = ((FragmentMedidorPager) shown()).getView().findViewById(R.id.view_pager_medidor);
        for (int i = 1; i < 5; i++) {
            // Swiping without animation, one page at a time, to the last page.
            vp.setCurrentItem(i, false);
            AppRun.idle(300);
        }
        int pages = 0, rows = 0;
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof FragmentMedidorDetalle) pages++;
            if (f instanceof FragmentChannel) rows++;
        }
        assertEquals(2, pages);
        assertEquals(0, rows); // each page's channel rows go with it
        // The last page belongs to the last meter added.
        assertEquals("CM0000013", text(detail(4).getView(), R.id.device_sid));
    }

    @Test
    public void answersThatComeAfterTheUserLeftAreDropped() {
        // Collects exceptions thrown in callbacks; it must stay empty.
        List<Throwable> crashes = AppRun.watchCallbackCrashes();
        addMeter("clamp_meter_v2", "CM0000010");
        addMeter("clamp_meter_v2", "CM0000011");
        ListView list = openMeters().getView().findViewById(R.id.list);
        Store store = AppRun.server().store();
        // While the store's monitor is held, requests that need it cannot finish, so their answers
        // come only after the page has been swiped two pages away.
        synchronized (store) {
            // the first page asks for its firmware and is renamed, then swiped two pages away
            list.getChildAt(0).performClick();
            AppRun.idle(1000);
            detail(0).getView().findViewById(R.id.llapis).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) shadowOf(dialog).getView()).setText("Garage meter");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ((ViewPager) shown().getView().findViewById(R.id.view_pager_medidor)).setCurrentItem(2, false);
            AppRun.idle(500);
        }
        // Waits for the rename to reach the store, then idles so its answer is delivered.
        AppRun.until(() -> "Garage meter".equals(store.find("meters", 1).get("description")));
        AppRun.idle(1000);
        // An empty list prints as [].
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void answersThatComeAfterTheLinkingScreenClosedAreDropped() {
        List<Throwable> crashes = AppRun.watchCallbackCrashes();
        openDetail();
        channelRows().get(2).getView().performClick();
        AppRun.idle(1000);
        View linking = ((FragmentApplianceChannel) shown()).getView();
        Store store = AppRun.server().store();
        // The same hold for the linking screen: the channel rename is answered only after back has
        // closed the screen.
        synchronized (store) {
            linking.findViewById(R.id.llapis).performClick();
            AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
            ((TextView) shadowOf(dialog).getView()).setText("Washer");
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            AppRun.idle(300);
            main.onBackPressed();
            AppRun.idle(500);
        }
        AppRun.until(() -> "Washer".equals(store.channel(store.find("meters", 1), "3").get("description")));
        AppRun.idle(1000);
        // The app must be left on the meter pager, with no crash from the late answer.
        assertTrue(shown() instanceof FragmentMedidorPager);
        assertEquals("[]", crashes.toString());
    }

    // ------------------------------------------------------------------ helpers

    private FragmentMedidores openMeters() {
        // Logs in, idles for the first load, then opens the meter list and returns it.
        main = AppRun.startLoggedIn("demo@energy-app.example", "DEMO_PASSWORD", New_Activity.class);
        AppRun.idle(1000);
        main.onNavigationDrawerItemSelected(1);
        AppRun.idle(2000);
        return (FragmentMedidores) shown();
    }

    private FragmentMedidorDetalle openDetail() {
        return openDetail(0);
    }

    private FragmentMedidorDetalle openDetail(int position) {
        ListView list = openMeters().getView().findViewById(R.id.list);
        list.getChildAt(position).performClick();
        // The idle lets the pager create its pages before detail looks them up.
        AppRun.idle(2000);
        return detail(position);
    }

    /** The three-phase meter's (second in the list) phase sequence screen. */
    private ConfiguracionAutomatica openPhaseSequence() {
        openDetail(1).getView().findViewById(R.id.configuracion_trifasica_titulo).performClick();
        AppRun.idle(2000);
        return (ConfiguracionAutomatica) shown();
    }

    /** The first meter page's channel rows, in order. */
    private List<FragmentChannel> channelRows() {
        List<FragmentChannel> rows = new ArrayList<>();
        // Uses the page's child fragment manager, where its channel rows live, in the order it
        // returns them.
        for (Fragment f : detail(0).getChildFragmentManager().getFragments()) {
            if (f instanceof FragmentChannel) rows.add((FragmentChannel) f);
        }
        return rows;
    }

    /** Scrolls the list to each position in turn; rows that left the screen are reused from the second on. */
    private static void scroll(android.widget.AbsListView list, int... positions) {
        for (int p : positions) {
            // setSelection jumps to the position; the idle lets the list lay out and rebind rows.
            list.setSelection(p);
            AppRun.idle(300);
        }
    }

    private Fragment shown() {
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    /** The detail page of the pager's meter at that position. */
    private FragmentMedidorDetalle detail(int position) {
        Device d = SingletonMirubee.getInstance().getBuildingSelected(main).meters.get(position);
        for (Fragment f : main.getFragmentManager().getFragments()) {
            // Identity, not equality: the page whose "D" argument is the same Device object the
            // selected building holds.
            if (f instanceof FragmentMedidorDetalle && f.getArguments().getParcelable("D") == d) {
                return (FragmentMedidorDetalle) f;
            }
        }
        throw new AssertionError("no page for meter " + position);
    }

    /** The dialog on screen, if it shows that message. */
    private AlertDialog dialogSaying(int message) {
        Object d = ShadowDialog.getLatestDialog();
        // Null if the latest dialog is not an AlertDialog, is not showing, or says something else;
        // String.valueOf turns a null message into "null" so equals cannot throw.
        return d instanceof AlertDialog && ((AlertDialog) d).isShowing()
                && main.getString(message).equals(String.valueOf(shadowOf((AlertDialog) d).getMessage())) ? (AlertDialog) d : null;
    }

    private long addMeter(String type, String sid) {
        Store store = AppRun.server().store();
        Map<String, Object> m = store.createMeter(store.userByEmail("demo@energy-app.example"), store.find("buildings", 1),
                Json.obj("sid", sid, "meter_type_id", type, "ip", Constants.ipDevice), AppRun.server().baseUrl());
        // The store hands the id back as some Number; it is read as a long.
        return ((Number) m.get("meter_id")).longValue();
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }

    /** The status dot's drawable. */
    private static int dot(View row) {
        // The resource the status view's background was created from, compared against the
        // round_shape drawables.
        return shadowOf(row.findViewById(R.id.estat).getBackground()).getCreatedFromResId();
    }
}
