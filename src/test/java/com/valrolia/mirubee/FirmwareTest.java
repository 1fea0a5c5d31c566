/*
 * Runs the firmware update reached from a meter's detail banner against the API server and a
 * FirmwarePort on the meter's address, then checks where the process stops. openUpdate seeds meter
 * 1 with an older firmware and starts the port. It then logs in and presses through the meters
 * list, the detail banner and the update button. The tests poll dialogs and port counters with
 * until, and the port is stopped after each test.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.Fragment;
import android.app.ProgressDialog;
import android.view.View;
import android.widget.ListView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.util.Map;
import java.util.function.BooleanSupplier;

import apistub.ApiServer;
import devicestub.FirmwarePort;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class FirmwareTest {
    /**
     * Set by openUpdate; stays null if a test fails before that.
     */
    private FirmwarePort meter;

    @After
    public void stopMeter() {
        // Stopping frees the meter's port for the next test.
        if (meter != null) meter.stop();
    }

    @Test
    public void updateFromTheBannerWaitsAtTheEmptyVersionRequest() {
        New_Activity main = openUpdate(null);
        String md5 = (String) AppRun.server().store().latestFirmware("wifi_meter").get("md5");
        // The file is downloaded and the update reaches the version check with one connection to
        // the port and nothing sent.
        assertTrue(until(() -> progress(main.getString(R.string.FW_UPDATE_STEP_CHECK_VERSION)) && meter.connections() == 1));
        assertTrue(MD5.checkMD5(md5, new File(main.getFilesDir(), "firm.bin")));
        assertEquals(0, meter.bytesReceived());
        // the meter dropping the connection ends the wait with the code's error
        meter.stop();
        assertTrue(until(() -> errorShown(main)));
    }

    @Test
    public void wrongMd5ShowsTheUpdateError() {
        // An md5 that doesn't match the file makes the update fail before any connection to the
        // port.
        New_Activity main = openUpdate("00000000000000000000000000000000");
        assertTrue(until(() -> errorShown(main)));
        assertEquals(0, meter.connections());
    }

    /** Logs in with meter 1 on this meter stand-in's address and on a pre-4 firmware (frames to
     * port 550, no port-80 change), opens its detail page and presses the banner's update button. */
    private New_Activity openUpdate(String md5) {
        ApiServer server = AppRun.server();
        // Reset comes first so the edits below apply to a fresh store.
        server.reset();
        // The edits are made while holding the store's lock, the same object other code can lock.
        synchronized (server.store()) {
            Map<String, Object> m = server.store().find("meters", 1);
            m.put("ip", Constants.ipDevice);
            m.put("fw", "3.4.100");
            if (md5 != null) server.store().latestFirmware("wifi_meter").put("md5", md5);
        }
        // The port starts before login so it is listening when the update connects.
        meter = FirmwarePort.start(Constants.ipDevice);
        server.store().coll("questions").clear();
        New_Activity main = AppRun.startLoggedIn("demo@energy-app.example", "DEMO_PASSWORD", New_Activity.class);
        AppRun.idle(1000); // real time's pages are placed before the user moves on
        main.onNavigationDrawerItemSelected(New_Activity.MEDIDORES);
        AppRun.idle(200);
        ListView list = (ListView) main.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.list);
        // getView with a null convertView builds the first row; clicking it opens that meter's
        // detail.
        list.getAdapter().getView(0, null, list).performClick();
        AppRun.idle(200);
        View banner = null;
        // The banner belongs to the detail fragment, found among all added fragments.
        for (Fragment f : main.getFragmentManager().getFragments())
            if (f instanceof FragmentMedidorDetalle) banner = f.getView().findViewById(R.id.rl_alerta);
        final View alert = banner;
        // The banner's visibility is polled rather than checked once.
        assertTrue(until(() -> alert.getVisibility() == View.VISIBLE));
        alert.performClick();
        AppRun.idle(200);
        // the user grants the storage permission that UpdateFirmware asks for
        shadowOf(main.getApplication()).grantPermissions(android.Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // After the banner click the container holds the update screen.
        Fragment update = main.getFragmentManager().findFragmentById(R.id.container);
        update.getView().findViewById(R.id.actualizar_firmware_action).performClick();
        return main;
    }

    private static boolean progress(String message) {
        Dialog d = ShadowDialog.getLatestDialog();
        return d instanceof ProgressDialog && d.isShowing()
                && message.equals(String.valueOf(shadowOf((ProgressDialog) d).getMessage()));
    }

    private static boolean errorShown(New_Activity main) {
        AlertDialog a = ShadowAlertDialog.getLatestAlertDialog();
        return a != null && a.isShowing()
                && main.getString(R.string.FW_UPDATE_ERROR_PROCESS).equals(String.valueOf(shadowOf(a).getMessage()));
    }

    /** Runs the main looper until the condition holds, for at most ten seconds. */
    private static boolean until(BooleanSupplier condition) {
        // Bounded by wall-clock time. The looper is idled 50 at a time before each check, and a
        // false result makes the caller's assertTrue fail.
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            AppRun.idle(50);
            if (condition.getAsBoolean()) return true;
        }
        return false;
    }
}
