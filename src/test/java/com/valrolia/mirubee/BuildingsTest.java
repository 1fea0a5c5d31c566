/*
 * Checks the building list, the building form, the options dialog and the web pages New_Activity
 * opens, driving each through drawer clicks or onNavigationDrawerItemSelected. Every test begins
 * with start(), which reseeds the replacement, adds any extra buildings, saves group and building
 * selections to the MIRUBEE preferences and logs in, so the app opens with those selections.
 * shown() lets the looper run briefly before reading whatever fragment holds R.id.container, and
 * row() has the shadow ListView build its rows without a layout pass. Stored values are read from
 * the replacement's Store under its monitor, and links that leave the app are read as started
 * ACTION_VIEW intents.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.valrolia.Singleton.SingletonMirubee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

import apistub.Json;
import apistub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class BuildingsTest {
    private static final String DEMO = "demo@energy-app.example";
    /**
     * In-app pages share this prefix; the session token and a page_redirect query follow it.
     */
    private static final String WEB = "https://app.meterhub.example/web_front/index.php/login/redirect/authorization_token/";

    /**
     * Set by start() and used by every helper that reads the screen.
     */
    private New_Activity main;
    /**
     * Extra "Flat n" buildings start() adds; zero unless a test sets it before start().
     */
    private int flats;

    /** Seeds the replacement (plus a building with no meters when asked, and any flats), saves the selections and logs in. */
    private Store start(int group, boolean secondBuilding) {
        Store store = AppRun.server().store();
        AppRun.server().reset();
        store.coll("questions").clear();
        // Created after the reset, the beach house is the building the delete test later expects
        // as id 3.
        if (secondBuilding) store.createBuilding(store.userByEmail(DEMO), Json.obj("name", "Beach house", "postal_code", "17001"));
        for (int i = 0; i < flats; i++) store.createBuilding(store.userByEmail(DEMO), Json.obj("name", "Flat " + i, "postal_code", "17001"));
        // The selections are saved before login, so New_Activity opens in group mode when group is
        // 1 and on building 1 either way.
        RuntimeEnvironment.getApplication().getSharedPreferences("MIRUBEE", 0).edit()
                .putInt("group_selected", group).putInt("building_selected", 1).commit();
        main = AppRun.startLoggedIn(DEMO, "DEMO_PASSWORD", New_Activity.class);
        AppRun.idle(1000);
        return store;
    }

    private Fragment shown() {
        // The short idle lets a click's transaction run, so callers can read the container right
        // after tapping.
        AppRun.idle(300);
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    private View row(int i) {
        ListView list = (ListView) shown().getView().findViewById(R.id.list);
        // populateItems makes the shadow build child views with no layout pass; getChildAt counts
        // from the first row on screen.
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static void type(Fragment f, int id, String s) {
        ((EditText) f.getView().findViewById(id)).setText(s);
    }

    private static Map<String, Object> building(Store store, long id) {
        // The store is locked for the read so it does not interleave with changes the replacement
        // makes while the app's requests are handled.
        synchronized (store) {
            return store.find("buildings", id);
        }
    }

    /** Opens the options dialog and taps one of its entries. */
    private void option(int id) {
        // The 300 ms let the options DialogFragment show before it is looked up by its "dialog"
        // tag.
        main.findViewById(R.id.icon_top_right).performClick();
        AppRun.idle(300);
        ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(id).performClick();
    }

    @Test
    public void buildingListShowsTheBuildingsAndATapSelectsOne() {
        start(1, true);
        option(R.id.configurar_ubicaciones);
        assertTrue(shown() instanceof FragmentEdificis);
        assertEquals("Demo home", text(row(0), R.id.nom_edifici));
        assertEquals("001EC0A1B2C3", text(row(0), R.id.device_sid));
        assertEquals("Beach house", text(row(1), R.id.nom_edifici));

        // Picking the beach house leaves group mode, so groupSelected drops to 0, the group editor
        // entry hides and the header shows that building; it has no meters, so the meters screen
        // opens.
        row(1).performClick();
        assertTrue(shown() instanceof FragmentMedidores);
        assertEquals(0, SingletonMirubee.getInstance().groupSelected);
        assertEquals(View.GONE, main.findViewById(R.id.nav_editar_grupo).getVisibility());
        assertEquals("Beach house", text(main.findViewById(R.id.rl_building), R.id.house_title));

        main.findViewById(R.id.rl_building).performClick();
        // Picking the demo home, which has a meter, opens real time and saves building 1 as the
        // selection.
        row(0).performClick();
        assertTrue(shown() instanceof FragmentRealTimePager);
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("MIRUBEE", 0).getInt("building_selected", 0));
    }

    @Test
    public void addBuildingChecksTheFieldsThenCreatesAndSelectsIt() {
        Store store = start(0, false);
        main.onNavigationDrawerItemSelected(New_Activity.EDIFICIS);
        shown().getView().findViewById(R.id.btn_more).performClick();
        Fragment form = shown();
        assertTrue(form instanceof FragmentUbicacio);
        // Only the name is filled, so saving must be refused with a toast and no request.
        type(form, R.id.nom, "Mountain house");
        form.getView().findViewById(R.id.guardar).performClick();
        assertEquals(main.getString(R.string.todosCamposObligatorios), ShadowToast.getTextOfLatestToast());

        type(form, R.id.codigo_postal, "25001");
        type(form, R.id.superficie, "120");
        type(form, R.id.num_persones, "4");
        form.getView().findViewById(R.id.guardar).performClick();
        // A new building has no meters, so it is selected and the meters screen comes up once the
        // create request answers.
        AppRun.until(() -> shown() instanceof FragmentMedidores);
        int id = SingletonMirubee.getInstance().buildingSelected;
        Map<String, Object> b = building(store, id);
        assertEquals("Mountain house", b.get("name"));
        assertEquals("25001", b.get("postal_code"));
        // People are stored as a number, which the store's map holds as a Long.
        assertEquals(4L, b.get("num_people"));

        main.onNavigationDrawerItemSelected(New_Activity.EDIFICIS);
        assertEquals("Mountain house", text(row(1), R.id.nom_edifici));
    }

    @Test
    public void editBuildingSendsTheChangeAndShowsIt() {
        Store store = start(0, false);
        main.findViewById(R.id.nav_ubicacion).performClick();
        Fragment form = shown();
        assertTrue(form instanceof FragmentUbicacio);
        // nav_ubicacion opens the form filled with the selected building.
        assertEquals("Demo home", text(form.getView(), R.id.nom));
        type(form, R.id.nom, "Old town home");
        form.getView().findViewById(R.id.guardar).performClick();
        AppRun.until(() -> shown() instanceof FragmentRealTimePager);
        assertEquals("Old town home", building(store, 1).get("name"));
        assertEquals("Old town home", text(main.findViewById(R.id.rl_building), R.id.house_title));

        main.onNavigationDrawerItemSelected(New_Activity.EDIFICIS);
        assertEquals("Old town home", text(row(0), R.id.nom_edifici));
    }

    @Test
    public void deleteBuildingAsksThenRemovesIt() {
        Store store = start(0, true);
        main.onNavigationDrawerItemSelected(New_Activity.EDIFICIS);
        // Row 1 is the beach house, building 3.
        row(1).findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.deleteBuildingConfirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // The controller removes the building from the list on its worker thread and then posts the
        // list's update, so no layout pass is let run until both are done.
        for (int i = 0; i < 500 && building(store, 3) != null; i++) AppRun.sleep();
        // One more sleep without stepping the looper covers the gap between the store's removal
        // and the worker's post; the loop above waits at most 500 sleeps of 20 ms, ten seconds.
        AppRun.sleep();
        AppRun.until(() -> ((ListView) shown().getView().findViewById(R.id.list)).getAdapter().getCount() == 1);
        assertNull(building(store, 3));
        assertEquals("Demo home", text(row(0), R.id.nom_edifici));
    }

    @Test
    public void areaAndPeopleMustBeNumbers() {
        Store store = start(0, false);
        main.onNavigationDrawerItemSelected(New_Activity.EDIFICIS);
        shown().getView().findViewById(R.id.btn_more).performClick();
        Fragment form = shown();
        type(form, R.id.codigo_postal, "25001");
        // A comma decimal is not a number to the form, so the toast repeats, the form stays and
        // the store still holds one building.
        type(form, R.id.superficie, "85,5");
        type(form, R.id.num_persones, "4");
        form.getView().findViewById(R.id.guardar).performClick();
        assertEquals(main.getString(R.string.todosCamposObligatorios), ShadowToast.getTextOfLatestToast());
        assertEquals(form, shown());
        assertEquals(1, store.buildingsOf(1).size());

        main.findViewById(R.id.nav_ubicacion).performClick();
        form = shown();
        // A fractional number of people is refused on edit too: the form stays, the seeded 3 is
        // kept and no progress overlay is left attached.
        type(form, R.id.num_persones, "2.5");
        form.getView().findViewById(R.id.guardar).performClick();
        AppRun.idle(1000);
        assertEquals(form, shown());
        assertEquals(3L, building(store, 1).get("num_people"));
        for (Fragment f : main.getFragmentManager().getFragments()) assertTrue(!(f instanceof MyProgressBar));
    }

    @Test
    public void buildingRowsKeepTheirOwnStatusWhenTheListScrolls() {
        flats = 12;
        // Twelve flats plus the demo home make 13 rows, more than fit on screen, so rows are
        // recycled when the list moves.
        start(0, false);
        main.onNavigationDrawerItemSelected(New_Activity.EDIFICIS);
        ListView list = (ListView) shown().getView().findViewById(R.id.list);
        AppRun.until(() -> list.getChildCount() > 0 && green(list.getChildAt(0)));
        assertTrue(list.getChildCount() < 13);
        for (int p : new int[] {12, 6, 0}) { // from the second move on, rows that left the screen are reused
            list.setSelection(p);
            AppRun.idle(300);
        }
        View top = list.getChildAt(0);
        assertEquals("Demo home", text(top, R.id.nom_edifici));
        // Once back at the top, the reused row must turn green again from the demo home's own
        // status, not keep another building's.
        AppRun.until(() -> green(top));
    }

    /** Whether the row's status dot shows a meter that is online. */
    private static boolean green(View row) {
        View estat = row.findViewById(R.id.estat);
        // The drawable is matched by the resource it was created from, as the shadow records it.
        return estat.getVisibility() == View.VISIBLE && estat.getBackground() != null
                && shadowOf(estat.getBackground()).getCreatedFromResId() == R.drawable.round_shape_green;
    }

    private String loaded() {
        Fragment f = shown();
        assertTrue(String.valueOf(f), f instanceof Fragment_Web_View);
        return shadowOf((WebView) f.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
    }

    private Intent browser() {
        // Links that leave the app are started as ACTION_VIEW intents, which Robolectric records
        // instead of loading them.
        Intent i = AppRun.nextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, i.getAction());
        return i;
    }

    @Test
    public void webPagesOpenWithTheSessionTokenAndTheBuildingOrGroup() {
        start(0, false);
        // Every page URL embeds this session token after the shared prefix.
        String token = SingletonMirubee.getInstance().tockenSession();
        assertTrue(token.length() > 0);
        String page = WEB + token + "?page_redirect=/buildings/1/";
        main.findViewById(R.id.nav_permisos).performClick();
        assertEquals(page + "roles/&params=no_header", loaded());
        main.findViewById(R.id.nav_eventos).performClick();
        assertEquals(page + "events/&params=no_header", loaded());
        main.findViewById(R.id.nav_como_ahorrar).performClick();
        assertEquals(page + "tariff_tips/&params=no_header", loaded());
        main.findViewById(R.id.nav_tarifa).performClick();
        assertEquals(page + "tariff/&params=no_header", loaded());
        main.onNavigationDrawerItemSelected(14);
        assertEquals(page + "partner_invoice/&params=no_header", loaded());

        main.onNavigationDrawerItemSelected(New_Activity.EDIFICIS);
        row(0).findViewById(R.id.permisos).performClick();
        // The list row's roles button uses another base than the drawer's pages, with the same
        // token and building path.
        assertEquals("https://app.meterportal.example/portal_front/index.php/login/redirect/authorization_token/"
                + token + "?page_redirect=/buildings/1/roles/&params=no_header", loaded());

        option(R.id.nav_soporte);
        assertEquals("https://home.example/support/" + token, browser().getDataString());

        main.onNavigationDrawerItemSelected(New_Activity.CONFIGURAR_CUENTA);
        shown().getView().findViewById(R.id.canviar_password).performClick();
        assertEquals("https://home.meterportal.example/portal_front/index.php/login/reset_password", browser().getDataString());

        main.onNavigationDrawerItemSelected(New_Activity.GRUPOS);
        // Selecting the first group switches to group mode, so the same drawer entry now addresses
        // group 1 instead of building 1.
        row(0).performClick();
        main.onNavigationDrawerItemSelected(14);
        assertEquals(WEB + token + "?page_redirect=/building_groups/1/partner_group_invoices/&params=no_header", loaded());
    }
}
