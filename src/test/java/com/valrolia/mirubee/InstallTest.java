/*
 * Robolectric tests that take the meter install and Wi-Fi reconfigure flows from the meter list to
 * their last screen, against the stub API server and two device stubs, one at each device address
 * the app uses. The Before method resets the server and starts both stubs from factory state, and
 * the After method stops them. A test chooses a type through pickType or opens a meter through
 * openDetail, both of which log in and set main, then moves screen by screen with await;
 * joinNetwork picks the home network on the connected screen and types its key. Assertions read
 * what the device stub was sent, what the store holds and the app's in-memory meter list.
 */
package com.valrolia.mirubee;

import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;
import com.valrolia.model.Device;
import com.valrolia.model.DeviceType;
import com.valrolia.model.WifiInformation;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWifiInfo;

import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import androidx.test.platform.app.InstrumentationRegistry;

import apistub.Json;
import apistub.Store;
import devicestub.DeviceStub;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class InstallTest {
    /**
     * Key for the HomeNet network; installs must pass it to the device unchanged.
     */
    private static final String HOME_KEY = "home-key-123";
    /**
     * Stub at Constants.ipDevice, the address the Wi-Fi meter flows talk to.
     */
    private DeviceStub wifiMeter;
    /**
     * Stub at Constants.ipDeviceAP, the address used while the phone is on a clamp meter's access
     * point.
     */
    private DeviceStub clampMeter;
    private Store store;
    /**
     * Null until openMeters runs; the Before method does not start the activity.
     */
    private New_Activity main;

    @Before
    public void start() {
        AppRun.server().reset();
        store = AppRun.server().store();
        wifiMeter = DeviceStub.start(Constants.ipDevice);
        // Factory reset so the fields the tests read, such as ssid, password and joined, start
        // from the device's initial state.
        wifiMeter.factoryReset();
        clampMeter = DeviceStub.start(Constants.ipDeviceAP);
        clampMeter.factoryReset();
    }

    /** A device left running would go on reporting readings, or answering as the phone's access point, in later tests. */
    @After
    public void stopDevices() {
        wifiMeter.stop();
        clampMeter.stop();
    }

    @Test
    public void installWifiMeter() {
        // The stub reports this wiring; the install is expected to write it to the meter as its
        // phase sequence.
        wifiMeter.wiredSequence = "132";
        pickType("wifi_meter_tri");
        await(FragmentInstalacion1b.class).getView().findViewById(R.id.button_siguiente).performClick();
        joinNetwork("HomeNet", HOME_KEY);
        assertEquals("132", wifiMeter.phasesSequence);
        await(FragmentInstalacion4Recibe.class);
        assertEquals("HomeNet", wifiMeter.ssid);
        assertEquals(HOME_KEY, wifiMeter.password);
        assertEquals("5", wifiMeter.security);
        assertEquals("energy-server.example", wifiMeter.serverHost);
        // The meter was registered in building 1 with the chosen type before the flow ended.
        Map<String, Object> meter = store.meterBySid("001EC0D4E5F6");
        assertEquals(1L, meter.get("building_id"));
        assertEquals("wifi_meter_tri", meter.get("meter_type_id"));
        assertTrue(inTheBuildingsList("001EC0D4E5F6"));
    }

    @Test
    public void installAfterOpeningAnotherMetersReconfigureChecksTheNewMetersClamps() {
        // meter 1 is on the home network at another address (the clamp meter stand-in's)
        synchronized (store) {
            store.find("meters", 1).put("ip", Constants.ipDeviceAP);
        }
        wifiMeter.wiredSequence = "132";
        // Opening meter 1's reconfigure and backing out leaves that meter's state in the app; the
        // fresh install must still set the phase sequence of the new meter at Constants.ipDevice,
        // not of meter 1.
        openDetail(0).findViewById(R.id.reconfigurar_wifi).performClick();
        await(FragmentInstalacion1b.class).getView().findViewById(R.id.button_atras).performClick();
        // Drawer item 1 is the meter list, as in openMeters.
        main.onNavigationDrawerItemSelected(1);
        AppRun.idle(2000);
        chooseType("wifi_meter_tri");
        await(FragmentInstalacion1b.class).getView().findViewById(R.id.button_siguiente).performClick();
        await(FragmentInstalacion3bConectado.class);
        assertEquals("132", wifiMeter.phasesSequence);
    }

    @Test
    public void installWifiMeterWhoseSidIsTakenEndsOnSidUsed() {
        // Another user's meter in building 2 already has this SID, so the install cannot claim it.
        store.createMeter(store.userByEmail("second@energy-app.example"), store.find("buildings", 2),
                Json.obj("sid", "001EC0D4E5F6", "meter_type_id", "wifi_meter"), AppRun.server().baseUrl());
        pickType("wifi_meter");
        await(FragmentInstalacion1b.class).getView().findViewById(R.id.button_siguiente).performClick();
        joinNetwork("HomeNet", HOME_KEY);
        View noData = await(FragmentInstalacion4NoRecibe.class).getView();
        assertEquals(main.getString(R.string.sid_used_warning_title), text(noData, R.id.errorDeviceConfTitle));
        // The existing record keeps building 2.
        assertEquals(2L, store.meterBySid("001EC0D4E5F6").get("building_id"));
    }

    @Test
    public void nextTappedTwiceThenTheNetworkListLeftAtOnceAndPaused() {
        pickType("wifi_meter");
        View check = await(FragmentInstalacion1b.class).getView();
        // Two quick taps on Next must still open one network list, counted below.
        check.findViewById(R.id.button_siguiente).performClick();
        check.findViewById(R.id.button_siguiente).performClick();
        await(FragmentInstalacion3bConectado.class);
        AppRun.idle(500);
        int lists = 0;
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof FragmentInstalacion3bConectado) lists++;
        }
        assertEquals("one check, one network list", 1, lists);
        // Back at once: the left screen's delayed dialog and scan must not run
        ((FragmentInstalacion3bConectado) shown()).getView().findViewById(R.id.button_atras).performClick();
        // Six seconds gives any delayed dialog or scan posted by the screen just left time to
        // fire, which would replace the check screen.
        AppRun.idle(6000);
        assertTrue(shown() instanceof FragmentInstalacion1b);
        // paused while its non-cancelable dialog waits for the scan: the skipped scan still closes it
        check.findViewById(R.id.button_siguiente).performClick();
        await(FragmentInstalacion3bConectado.class);
        AppRun.until(() -> ShadowDialog.getLatestDialog() instanceof ProgressDialog && ShadowDialog.getLatestDialog().isShowing());
        Dialog waiting = ShadowDialog.getLatestDialog();
        // Pausing the activity while the scan's progress dialog is up; the skipped scan must still
        // dismiss it within ten seconds.
        InstrumentationRegistry.getInstrumentation().callActivityOnPause(main);
        AppRun.idleUntil(() -> !waiting.isShowing(), 10000);
        assertFalse("the scan's dialog outlived the scan", waiting.isShowing());
    }

    @Test
    public void wifiMeterThatFailsASetUpStepShowsTheError() {
        // The stub fails this request, so set-up stops with the device error alert, the meter
        // never joins a network and the network list stays on top.
        wifiMeter.failingPath = "/configura_server";
        pickType("wifi_meter");
        await(FragmentInstalacion1b.class).getView().findViewById(R.id.button_siguiente).performClick();
        View v = await(FragmentInstalacion3bConectado.class).getView();
        ListView networks = v.findViewById(R.id.lista_wifi);
        // The adapter is set only when the device's scan answer arrives, hence the wait.
        AppRun.idleUntil(() -> networks.getAdapter() != null, 15000);
        assertEquals("HomeNet", ((WifiInformation) networks.getAdapter().getItem(0)).getSSID());
        networks.performItemClick(networks.getAdapter().getView(0, null, networks), 0, 0);
        EditText password = v.findViewById(R.id.txtPassword);
        // The eye shows the key: the field must stay an editor and switch its variation bits,
        // masked below, to visible password.
        v.findViewById(R.id.eye).performClick();
        assertTrue("the key shown can still be typed", password.onCheckIsTextEditor());
        assertEquals(InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD, password.getInputType() & InputType.TYPE_MASK_VARIATION);
        password.setText(HOME_KEY);
        v.findViewById(R.id.button_siguiente).performClick();
        assertEquals(main.getString(R.string.instalacionErrorDispositivo), String.valueOf(shadowOf(AppRun.alertShown(main)).getMessage()));
        assertNull(wifiMeter.joined);
        assertTrue(shown() instanceof FragmentInstalacion3bConectado);
    }

    @Test
    public void installClampMeter() {
        pickType("clamp_meter_v2");
        View code = await(FragmentInstalacion1.class).getView();
        // Next without a scanned code only shows a toast asking for the code.
        code.findViewById(R.id.siguiente).performClick();
        assertEquals(main.getString(R.string.escanea_codigo_mirubox_corto), ShadowToast.getTextOfLatestToast());
        ((TextView) code.findViewById(R.id.txtResultQR)).setText(clampMeter.code);
        code.findViewById(R.id.siguiente).performClick();
        View joinAp = await(FragmentInstalacion3.class).getView();
        assertEquals(clampMeter.apSsid(), text(joinAp, R.id.text_view_PT));
        // The meter is registered with its code before the phone joins the meter's access point.
        assertEquals(1L, store.meterBySid(clampMeter.code).get("building_id"));
        // The access-point screen checks which network the phone is on, so the phone must report
        // the meter's access point before Next.
        phoneOnWifi(clampMeter.apSsid());
        joinAp.findViewById(R.id.button_siguiente).performClick();
        joinNetwork("HomeNet", HOME_KEY);
        await(FragmentInstalacion4Recibe.class);
        assertEquals("HomeNet", clampMeter.ssid);
        assertEquals(HOME_KEY, clampMeter.password);
        assertEquals("wpa2-personal", clampMeter.security);
        assertTrue(inTheBuildingsList(clampMeter.code));
    }

    @Test
    public void clampMeterThatSendsNoReadingEndsOnNoData() {
        // The validation wait is a static field; it is cut to 1 so the no-reading end comes
        // quickly, and restored in finally so later tests get their usual wait.
        int ticks = Constants.iMaxSecondsValidationConnectionDevice;
        Constants.iMaxSecondsValidationConnectionDevice = 1;
        try {
            pickType("clamp_meter_v2");
            View code = await(FragmentInstalacion1.class).getView();
            ((TextView) code.findViewById(R.id.txtResultQR)).setText(clampMeter.code);
            code.findViewById(R.id.siguiente).performClick();
            phoneOnWifi(clampMeter.apSsid());
            await(FragmentInstalacion3.class).getView().findViewById(R.id.button_siguiente).performClick();
            joinNetwork("HomeNet", "a wrong key");
            View noData = await(FragmentInstalacion4NoRecibe.class).getView();
            // An empty title tells this case apart from the SID-in-use end, which fills it.
            assertEquals("", text(noData, R.id.errorDeviceConfTitle));
            assertNull(clampMeter.joined);
        } finally {
            Constants.iMaxSecondsValidationConnectionDevice = ticks;
        }
    }

    @Test
    public void reconfigureWifiOfAWifiMeter() {
        wifiMeter.mac = "00:1E:C0:A1:B2:C3";
        store.clearReadings(1, 1);
        openDetail(0).findViewById(R.id.reconfigurar_wifi).performClick();
        await(FragmentInstalacion1b.class).getView().findViewById(R.id.button_siguiente).performClick();
        // An open network: joinNetwork types no key, and the tap alone sends it.
        joinNetwork("CafeOpen", null);
        await(FragmentInstalacion4Recibe.class);
        assertEquals("CafeOpen", wifiMeter.ssid);
        assertEquals("0", wifiMeter.security);
        // Reconfiguring changes the network only; the building still has its one meter.
        assertEquals(1, store.metersOf(1).size());
    }

    @Test
    public void reconfigureWifiOfAClampMeter() {
        // A clamp meter with the stub's code becomes row 1 of building 1's list.
        store.createMeter(store.userByEmail("demo@energy-app.example"), store.find("buildings", 1),
                Json.obj("sid", clampMeter.code, "meter_type_id", "clamp_meter_v2"), AppRun.server().baseUrl());
        openDetail(1).findViewById(R.id.reconfigurar_wifi).performClick();
        // Reconfiguring a clamp meter starts on the access-point screen, which needs the phone on
        // that network.
        phoneOnWifi(clampMeter.apSsid());
        await(FragmentInstalacion3.class).getView().findViewById(R.id.button_siguiente).performClick();
        joinNetwork("HomeNet", HOME_KEY);
        await(FragmentInstalacion4Recibe.class);
        assertEquals("HomeNet", clampMeter.ssid);
        // Still two meters: the reconfigure added none.
        assertEquals(2, store.metersOf(1).size());
    }

    // ------------------------------------------------------------------ helpers

    private void openMeters() {
        // Logs in, idles for the first load, then opens the meter list and waits for it to fill.
        main = AppRun.startLoggedIn("demo@energy-app.example", "DEMO_PASSWORD", New_Activity.class);
        AppRun.idle(1000);
        main.onNavigationDrawerItemSelected(1);
        AppRun.idle(2000);
    }

    /** Logs in, opens the meter list and chooses that type. */
    private void pickType(String typeId) {
        openMeters();
        chooseType(typeId);
    }

    /** Meter list "+", then the type with that id in FragmentInstalacion0's grid. */
    private void chooseType(String typeId) {
        await(FragmentMedidores.class).getView().findViewById(R.id.btn_more).performClick();
        GridView grid = await(FragmentInstalacion0.class).getView().findViewById(R.id.gridview);
        // Items are matched by type_id; the click passes child i as the item's view, which assumes
        // the grid's first visible item is item 0.
        for (int i = 0; i < grid.getCount(); i++) {
            if (((DeviceType) grid.getAdapter().getItem(i)).type_id.equals(typeId)) {
                grid.performItemClick(grid.getChildAt(i), i, i);
                return;
            }
        }
        fail("no type " + typeId);
    }

    /** The detail page's view of the meter at that position of the list. */
    private View openDetail(int position) {
        openMeters();
        ListView list = ((FragmentMedidores) shown()).getView().findViewById(R.id.list);
        list.getChildAt(position).performClick();
        AppRun.idle(2000);
        // The page is found by identity: the fragment whose "D" argument is the very Device object
        // the selected building holds at that position, since the pager can hold several pages at
        // once.
        Device d = SingletonMirubee.getInstance().getBuildingSelected(main).meters.get(position);
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof FragmentMedidorDetalle && f.getArguments().getParcelable("D") == d) return f.getView();
        }
        throw new AssertionError("no page for meter " + position);
    }

    /** On FragmentInstalacion3bConectado: picks the network the device sees, types the key (none for an open one), Next. */
    private void joinNetwork(String ssid, String key) {
        View v = await(FragmentInstalacion3bConectado.class).getView();
        ListView networks = v.findViewById(R.id.lista_wifi);
        // The list gets its adapter once the device's scan answer arrives, waited for up to
        // fifteen seconds.
        AppRun.idleUntil(() -> networks.getAdapter() != null, 15000);
        for (int i = 0; i < networks.getCount(); i++) {
            if (((WifiInformation) networks.getAdapter().getItem(i)).getSSID().equals(ssid)) {
                final int row = i;
                // an open network is sent at once, but the tap does not wait for the device
                assertFalse("the UI thread waited for the device", tapWaitsForTheWifiMeter(
                        () -> networks.performItemClick(networks.getAdapter().getView(row, null, networks), row, row)));
                // With a key the tap only selects the network; the key is typed and sent with
                // Next.
                if (key != null) {
                    ((TextView) v.findViewById(R.id.txtPassword)).setText(key);
                    v.findViewById(R.id.button_siguiente).performClick();
                }
                return;
            }
        }
        fail("the device sees no network " + ssid);
    }

    /**
     * Runs the tap while the Wi-Fi meter holds its answers (it answers under its own lock; held here
     * for at most three seconds) and tells whether the tap returned only after the meter took a network.
     */
    private boolean tapWaitsForTheWifiMeter(Runnable tap) {
        CountDownLatch held = new CountDownLatch(1);
        CountDownLatch tapped = new CountDownLatch(1);
        // The helper thread takes the meter's monitor and keeps it until the tap is done or three
        // seconds pass.
        new Thread(() -> {
            synchronized (wifiMeter) {
                held.countDown();
                try {
                    tapped.await(3, TimeUnit.SECONDS);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag; leaving the synchronized block still releases
                    // the lock.
                    Thread.currentThread().interrupt();
                }
            }
        }).start();
        try {
            // Waits until the lock is held, so the tap cannot reach the meter before it is
            // blocked.
            held.await();
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
        tap.run();
        // A tap that had to wait for the meter returned only after the three-second limit released
        // the lock and the meter took the network, so ssid is set; a tap that returned at once
        // leaves it null.
        boolean waited = wifiMeter.ssid != null;
        // Releases the helper thread right away when the tap did not wait.
        tapped.countDown();
        return waited;
    }

    /** The phone on that Wi-Fi network, as Android's shadowed ConnectivityManager and WifiManager report it. */
    private static void phoneOnWifi(String ssid) {
        Context app = RuntimeEnvironment.getApplication();
        // The active network is reported as connected Wi-Fi.
        shadowOf((ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(
                ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        WifiInfo info = ShadowWifiInfo.newInstance();
        shadowOf(info).setSSID(ssid);
        // The Wi-Fi connection info carries the access point's SSID.
        shadowOf((WifiManager) app.getSystemService(Context.WIFI_SERVICE)).setConnectionInfo(info);
    }

    /** Runs the app until that screen is on top, for at most 40 s. */
    private <T extends Fragment> T await(Class<T> screen) {
        // idleUntil can return on its timeout, so the screen is checked again and the top fragment
        // named if it is wrong.
        AppRun.idleUntil(() -> screen.isInstance(shown()), 40000);
        if (!screen.isInstance(shown())) throw new AssertionError("no " + screen.getSimpleName() + "; on top: " + shown());
        // A short extra idle lets the new screen set up its views before the caller uses them.
        AppRun.idle(200);
        return screen.cast(shown());
    }

    private Fragment shown() {
        // Unlike GroupsTest's helper it does not idle; callers such as await have already waited.
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    private boolean inTheBuildingsList(String sid) {
        // Reads the app's in-memory meters of the selected building, so a match means the app
        // reloaded its list, not only that the store has the meter.
        for (Device d : SingletonMirubee.getInstance().getBuildingSelected(main).meters) {
            if (sid.equals(d.sid)) return true;
        }
        return false;
    }

    private static String text(View parent, int id) {
        return ((TextView) parent.findViewById(id)).getText().toString();
    }
}
