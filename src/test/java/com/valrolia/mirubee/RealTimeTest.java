/*
 * Exercises the real-time screens of New_Activity against an ApiServer whose readings the tests
 * add while the app polls. pages() gathers the views of FragmentRealTime or FragmentRealTimeSolar
 * fragments, whether they sit directly in the activity or inside a FragmentRealTimePager. shown()
 * joins the two text fields that together display a reading. The tests cover polling per channel
 * and per group, the value cycle on taps, solar flows, recovery after a failed request, and pager
 * page placement. They also cover back stack handling and the absence of callback crashes when a
 * screen is left while the store's monitor holds its requests.
 */
package com.valrolia.mirubee;

import android.app.Fragment;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.time.Instant;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class RealTimeTest {

    private static final String USER = "demo@energy-app.example";

    private static long now() {
        // Readings are timestamped in epoch seconds, so new ones are placed relative to this.
        return Instant.now().getEpochSecond();
    }

    /**
     * Real-time pages normally live in the pager's child fragment manager, while group mode places
     * a FragmentRealTime straight in the container, so both managers are searched. Order follows
     * the fragment lists, and the tests take index 0 and index 1 as the pager's first and second
     * page.
     */
    private static List<View> pages(New_Activity main, Class<?> kind) {
        List<View> out = new ArrayList<>();
        // A copy is taken so child fragments can be appended without touching the manager's own
        // list.
        List<Fragment> all = new ArrayList<>(main.getFragmentManager().getFragments());
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof FragmentRealTimePager) all.addAll(f.getChildFragmentManager().getFragments());
        }
        for (Fragment f : all) {
            if (kind.isInstance(f)) {
                out.add(f.getView());
            }
        }
        return out;
    }

    private static String text(View page, int id) {
        return ((TextView) page.findViewById(id)).getText().toString();
    }

    private static String shown(View page) {
        // Joins the two views that together show a reading, such as "2000 W" or "0.3 €/h".
        return text(page, R.id.power_info) + " " + text(page, R.id.watts);
    }

    private static void waitShown(View page, String expected) {
        // Polling is asynchronous, so this idles up to 8 s for the text and then asserts, so a
        // timeout reports the last text shown.
        AppRun.idleUntil(() -> expected.equals(shown(page)), 8000);
        assertEquals(expected, shown(page));
    }

    @Test
    public void buildingRealTimePollsEachChannelAndCyclesWattsCostVoltsAmps() {
        ApiServer s = AppRun.resetWithoutReadings();
        // Channels 1 and 2 each get a reading ten seconds old, one for each of the first two pager
        // pages.
        s.addReading(1, 1, now() - 10, 2000, 0, 230.0, 8.7, 1, 60);
        s.addReading(1, 2, now() - 10, 150, 0, 229.0, 0.66, 1, 60);
        New_Activity main = AppRun.startLoggedIn(USER, "DEMO_PASSWORD", New_Activity.class);
        AppRun.idleUntil(() -> pages(main, FragmentRealTime.class).size() >= 2, 5000);
        View page = pages(main, FragmentRealTime.class).get(0);
        waitShown(page, "2000 W");

        // Tapping the value is expected to switch from watts to cost per hour. 2000 x 0.152 / 1000
        // = 0.304 is shown as "0.3", which is two decimals with the trailing zero dropped. The
        // group test's 0.228 likewise becomes "0.23".
        page.findViewById(R.id.power_info).performClick();
        assertEquals("0.3 \u20ac/h", shown(page)); // 2000 W x 0.152 / 1000
        // A newer 5000 W reading on channel 1 crosses the 4.6 kW limit, so the cost switches to
        // the higher rate and the info line warns.
        s.addReading(1, 1, now() - 1, 5000, 0, 231.5, 21.74, 1, 60);
        waitShown(page, "1.5 \u20ac/h"); // above the 4.6 kW limit: 5000 W x 0.30 / 1000
        assertEquals("You are above your contracted power (4.6 kW)", text(page, R.id.equivaldria_info));
        // From cost, tapping the unit shows volts. The value then cycles to amps and back to
        // watts, each taken from the latest reading.
        page.findViewById(R.id.watts).performClick();
        assertEquals("231.5 V", shown(page));
        page.findViewById(R.id.power_info).performClick();
        assertEquals("21.74 A", shown(page));
        page.findViewById(R.id.power_info).performClick();
        assertEquals("5000 W", shown(page));

        ((ViewPager) main.findViewById(R.id.view_pager_medidor)).setCurrentItem(1, false); // a finished swipe
        View second = pages(main, FragmentRealTime.class).get(1);
        waitShown(second, "150 W");
        // The header shows the tag of the page now selected.
        assertEquals("C2", ((TextView) main.findViewById(R.id.channel)).getText().toString());
        // Channel 1 gets 100 W as well, so the first page would drop from 5000 W if it were still
        // polling. After more than 3 s it must not have changed.
        s.addReading(1, 1, now(), 100, 0, 230.0, 0.43, 1, 60);
        s.addReading(1, 2, now(), 175, 0, 230.0, 0.76, 1, 60);
        waitShown(second, "175 W");
        AppRun.idle(3100);
        assertEquals("5000 W", shown(page)); // the page left behind stopped polling
    }

    @Test
    public void channelWithNoReadingShowsTheMeterDisconnected() {
        // No reading is added for any channel.
        AppRun.resetWithoutReadings();
        New_Activity main = AppRun.startLoggedIn(USER, "DEMO_PASSWORD", New_Activity.class);
        AppRun.idleUntil(() -> !pages(main, FragmentRealTime.class).isEmpty(), 5000);
        View page = pages(main, FragmentRealTime.class).get(0);
        String message = main.getString(R.string.mirubee_desconectado);
        AppRun.idleUntil(() -> message.equals(text(page, R.id.equivaldria_info)), 8000);
        assertEquals(message, text(page, R.id.equivaldria_info));
        // With no reading, the value field is expected to be invisible while the disconnected
        // message shows.
        assertEquals(View.INVISIBLE, page.findViewById(R.id.power_info).getVisibility());
    }

    @Test
    public void groupRealTimePollsTheGroupsLastMeasure() {
        ApiServer s = AppRun.resetWithoutReadings();
        // The -1 argument is expected to show as a negative power, "-1500 W".
        s.addReading(1, 1, now() - 10, 1500, 0, 230.0, 6.5, -1, 60);
        // Storing group_selected in the MIRUBEE preferences before login makes the container hold
        // a single FragmentRealTime instead of the pager.
        RuntimeEnvironment.getApplication().getSharedPreferences("MIRUBEE", 0).edit().putInt("group_selected", 1).commit();
        New_Activity main = AppRun.startLoggedIn(USER, "DEMO_PASSWORD", New_Activity.class);
        AppRun.idle(500);
        Fragment shownFragment = main.getFragmentManager().findFragmentById(R.id.container);
        assertEquals(FragmentRealTime.class, shownFragment.getClass());
        View page = shownFragment.getView();
        waitShown(page, "-1500 W");
        page.findViewById(R.id.power_info).performClick();
        // Cost uses the magnitude: 1500 x 0.152 / 1000 = 0.228, shown as "0.23" with no minus
        // sign.
        assertEquals("0.23 \u20ac/h", shown(page)); // 1500 W x 0.152 / 1000
    }

    @Test
    public void solarPageShowsPanelGridAndHousePowerWithFlowsBySign() {
        ApiServer s = AppRun.resetWithoutReadings();
        // These two store edits, building 1 marked solar and appliance 2 typed as a solar panel,
        // are what make a FragmentRealTimeSolar page appear.
        s.store().find("buildings", 1).put("is_solar", "true");
        s.store().find("appliances", 2).put("appliance_type_id", "solar_panel");
        s.addReading(1, 1, now() - 10, 800, 0, 230.0, 3.5, -1, 60);
        // Channel 3 is expected as the panel and channel 1 as the grid. Panel 2500 W plus grid
        // -800 W gives a house use of 1700 W.
        s.addReading(1, 3, now() - 10, 2500, 0, 230.0, 10.9, 1, 60);
        New_Activity main = AppRun.startLoggedIn(USER, "DEMO_PASSWORD", New_Activity.class);
        AppRun.idleUntil(() -> !pages(main, FragmentRealTimeSolar.class).isEmpty(), 5000);
        View page = pages(main, FragmentRealTimeSolar.class).get(0);
        AppRun.idleUntil(() -> text(page, R.id.power_info_casa).length() > 0, 8000);
        assertEquals("2500 W", text(page, R.id.power_info_panel));
        assertEquals("-800 W", text(page, R.id.power_info_red));
        assertEquals("1700 W", text(page, R.id.power_info_casa));
        // With a negative grid value, the left image is expected to show panel to house and the
        // right image house to grid.
        assertEquals(R.drawable.solar_casa_anim, background(page, R.id.left_image));
        assertEquals(R.drawable.casa_red_anim, background(page, R.id.right_image));

        // Turning the grid reading positive gives 2500 + 300 = 2800 W for the house and flips the
        // right image to grid to house.
        s.addReading(1, 1, now() - 1, 300, 0, 230.0, 1.3, 1, 60);
        AppRun.idleUntil(() -> text(page, R.id.power_info_red).equals("300 W"), 8000);
        assertEquals("2800 W", text(page, R.id.power_info_casa));
        assertEquals(R.drawable.red_casa_anim, background(page, R.id.right_image));
    }

    @Test
    public void afterAFailedMeasureTheInfoLineShowsAgain() {
        ApiServer s = AppRun.resetWithoutReadings();
        s.addReading(1, 1, now() - 10, 2000, 0, 230.0, 8.7, 1, 60);
        New_Activity main = AppRun.startLoggedIn(USER, "DEMO_PASSWORD", New_Activity.class);
        AppRun.idleUntil(() -> !pages(main, FragmentRealTime.class).isEmpty(), 5000);
        View page = pages(main, FragmentRealTime.class).get(0);
        View info = page.findViewById(R.id.equivaldria_info);
        waitShown(page, "2000 W");
        synchronized (s.store()) {
            s.store().find("meters", 1).put("building_id", 99L); // the measure request fails
        }
        // The info line must be seen hidden after the failure before the meter is restored.
        AppRun.until(() -> info.getVisibility() == View.INVISIBLE);
        synchronized (s.store()) {
            s.store().find("meters", 1).put("building_id", 1L);
        }
        // Once the meter is back, a new reading must show the line again, with the over-limit
        // warning.
        s.addReading(1, 1, now() - 1, 5000, 0, 231.5, 21.74, 1, 60);
        waitShown(page, "5000 W");
        assertEquals(View.VISIBLE, info.getVisibility());
        assertEquals("You are above your contracted power (4.6 kW)", text(page, R.id.equivaldria_info));
    }

    @Test
    public void aFarJumpPollsTheNewPageAndSwipingBackKeepsOnlyThePlacedPages() {
        ApiServer s = AppRun.resetWithoutReadings();
        // Edits happen under the store's monitor, which these tests also hold to make requests
        // wait, so no request reads the channel list mid-change.
        synchronized (s.store()) {
            @SuppressWarnings("unchecked")
            List<Object> channels = (List<Object>) s.store().find("meters", 1).get("channels");
            // Channels 4 and 5 are copies of the channel at index 1, each with a new id and tag
            // and no appliances. Added to the meter's three channels, they give five pages. The
            // LinkedHashMap copy leaves the original channel's map unchanged.
            for (long c = 4; c <= 5; c++) {
                @SuppressWarnings("unchecked")
                Map<String, Object> ch = new LinkedHashMap<>((Map<String, Object>) channels.get(1));
                ch.put("channel_id", c);
                ch.put("channel_tag", "C" + c);
                ch.put("appliances", new ArrayList<>());
                channels.add(ch);
            }
        }
        // Only channel 5 has a reading, so "320 W" can only come from the page that was jumped to.
        s.addReading(1, 5, now() - 10, 320, 0, 230.0, 1.4, 1, 60);
        New_Activity main = AppRun.startLoggedIn(USER, "DEMO_PASSWORD", New_Activity.class);
        AppRun.idleUntil(() -> pages(main, FragmentRealTime.class).size() >= 2, 5000);
        ViewPager pager = (ViewPager) main.findViewById(R.id.view_pager_medidor);
        pager.setCurrentItem(4, false); // the last of five pages
        assertEquals("C5", ((TextView) main.findViewById(R.id.channel)).getText().toString());
        AppRun.idleUntil(() -> pages(main, FragmentRealTime.class).stream().anyMatch(p -> "320 W".equals(shown(p))), 8000);
        assertTrue(pages(main, FragmentRealTime.class).stream().anyMatch(p -> "320 W".equals(shown(p))));

        pager.setCurrentItem(0, false);
        // After jumping back, the far page is expected to be dropped, leaving only the two pages
        // around position 0.
        AppRun.idle(300);
        assertEquals(2, pages(main, FragmentRealTime.class).size()); // pages 0 and 1
    }

    @Test
    public void backFromBuildingsWithNoBuildingOpensAnEmptyRealTime() {
        AppRun.server().reset();
        // This account has no building, so login opens the buildings list first.
        New_Activity main = AppRun.startLoggedIn("demo@demo-account.example", "DEMO_PASSWORD", New_Activity.class);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentEdificis);
        main.onBackPressed();
        AppRun.idle(300);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentRealTimePager);
        // With no building, the real-time screen opens with its top area gone.
        assertEquals(View.GONE, main.findViewById(R.id.top).getVisibility());
    }

    @Test
    public void theRealTimeTabDropsTheHistoryOfAStackedScreen() {
        AppRun.resetWithoutReadings();
        New_Activity main = AppRun.startLoggedIn(USER, "DEMO_PASSWORD", New_Activity.class);
        // Opening meters and then btn_more pushes FragmentInstalacion0 onto the back stack before
        // the real-time tab is tapped.
        main.onNavigationDrawerItemSelected(New_Activity.MEDIDORES);
        AppRun.idle(300);
        main.getFragmentManager().findFragmentById(R.id.container).getView().findViewById(R.id.btn_more).performClick();
        AppRun.idle(300);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentInstalacion0); // stacked
        main.findViewById(R.id.frmRealTime).performClick();
        AppRun.idle(300);
        // Back on real time leaves only with nothing left to pop. Robolectric's back finishes
        // without popping, so the history is read here.
        assertEquals(0, main.getFragmentManager().getBackStackEntryCount());
    }

    @Test
    public void leavingTheAppWhileRealTimesRequestsRunIsNoCrash() {
        ApiServer s = AppRun.server();
        s.reset(); // an unanswered recent question: real time would open the questions
        s.store().latestFirmware("wifi_meter").put("mandatory", true); // the pages ask for the firmware
        // Stored credentials make the splash forward to New_Activity, and the intent it started is
        // used to build that activity.
        RuntimeEnvironment.getApplication().getSharedPreferences("MIRUBEE", 0).edit()
                .putString("user", USER).putString("password", "DEMO_PASSWORD").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = AppRun.nextStartedActivity();
        List<Throwable> crashes = AppRun.watchCallbackCrashes();
        synchronized (s.store()) { // the requests wait until the app is left
            // The activity is created, backed out of and destroyed while the lock is held, so the
            // held requests complete only after destroy.
            ActivityController<New_Activity> main = Robolectric.buildActivity(New_Activity.class, next).setup();
            AppRun.idleUntil(() -> !pages(main.get(), FragmentRealTime.class).isEmpty(), 3000);
            main.get().onBackPressed();
            main.pause().stop().destroy();
        }
        // Waits up to 3 s for a crash. The string comparison shows any crash in the failure
        // message.
        AppRun.idleUntil(() -> !crashes.isEmpty(), 3000);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void questionsOpenedBeforeRealTimesFirstLayoutIsNoCrash() {
        AppRun.resetWithoutReadings();
        RuntimeEnvironment.getApplication().getSharedPreferences("MIRUBEE", 0).edit()
                .putString("user", USER).putString("password", "DEMO_PASSWORD").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = AppRun.nextStartedActivity();
        // The lifecycle is driven step by step and stops before visible(), so the drawer selection
        // can be queued ahead of the first layout.
        ActivityController<New_Activity> main = Robolectric.buildActivity(New_Activity.class, next).create().start().postCreate(null).resume();
        // the unanswered questions' answer comes in before the first layout places the pages
        new Handler(Looper.getMainLooper()).post(() -> main.get().onNavigationDrawerItemSelected(New_Activity.PREGUNTAS));
        main.visible();
        AppRun.idle(300);
        // The questions must still be shown after the layout.
        assertTrue(main.get().getFragmentManager().findFragmentById(R.id.container) instanceof FragmentPreguntas);
    }

    private static int background(View page, int id) {
        // Returns the drawable resource id the view's background was created from, so flow images
        // compare as resource ids.
        return shadowOf(page.findViewById(id).getBackground()).getCreatedFromResId();
    }
}
