/*
 * Drives the appliance screens of New_Activity under Robolectric against the API replacement,
 * checking what the grid, the type chooser, the pager of edit pages and the group buttons show and
 * what they send. Each test starts with login(), which resets the replacement and logs in, then
 * reaches the grid through the drawer. Fixed AppRun.idle waits let the app's request threads and
 * the main looper finish before views are read, so a slow answer shows up as a failed assertion,
 * not a hang. Results are checked on both sides: in views built by the adapters and in the
 * replacement's Store, by fixed ids such as appliance 1, 2 and 3.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.webkit.WebView;
import android.widget.GridView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import apistub.Json;
import apistub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppliancesTest {

    /** Logs in (no questions, so real time stays) and opens the drawer's appliances. */
    private static New_Activity login() {
        // Resetting reseeds the store, so the appliance and building ids the tests use do not
        // depend on what earlier tests changed.
        AppRun.server().reset();
        AppRun.server().store().coll("questions").clear();
        New_Activity main = AppRun.startLoggedIn("demo@energy-app.example", "DEMO_PASSWORD", New_Activity.class);
        // Two seconds let the first screen's requests answer before a test opens the drawer, so
        // their late answers do not land in the next screen.
        AppRun.idle(2000);
        return main;
    }

    private static FragmentApplianceBuilding openGrid(New_Activity main) {
        // The cast below throws if something other than the grid holds R.id.container after 1.5 s;
        // calling this again builds a fresh grid that reloads from the store.
        main.findViewById(R.id.nav_electrodomestico).performClick();
        AppRun.idle(1500);
        return (FragmentApplianceBuilding) main.getFragmentManager().findFragmentById(R.id.container);
    }

    private static View cell(GridView grid, int pos) {
        // Passing no convertView builds a new cell, so a position can be read even when the
        // GridView never laid it out.
        return grid.getAdapter().getView(pos, null, grid);
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private static Fragment top(New_Activity main, Class<?> type) {
        // Pager pages and back-stack screens of one type can be attached together, so only a
        // visible one counts; the first visible match in the manager's order is returned.
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (type.isInstance(f) && f.isVisible()) return f;
        }
        throw new AssertionError("no " + type.getSimpleName() + " shown");
    }

    /** Taps a grid cell and gives the pager's page that shows that appliance. */
    private static FragmentApplianceBuildingEdit edit(New_Activity main, FragmentApplianceBuilding shown, int pos) {
        GridView grid = (GridView) shown.getView().findViewById(R.id.gridview);
        // The name is read before the tap because the pager also keeps neighbouring pages
        // attached; matching descripcio_edit against it picks this appliance's page, not a
        // neighbour's.
        String name = text(cell(grid, pos), R.id.name_electrodomestic);
        grid.performItemClick(null, pos, pos);
        AppRun.idle(1000);
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof FragmentApplianceBuildingEdit && f.isVisible() && name.equals(text(f.getView(), R.id.descripcio_edit))) {
                return (FragmentApplianceBuildingEdit) f;
            }
        }
        throw new AssertionError("no editor for " + name);
    }

    @Test
    public void applianceGrid() {
        New_Activity main = login();
        Store store = AppRun.server().store();
        // Two seeded appliances plus this one make three cells; its empty name must show as the
        // type's name, and being newest it sits at position 2.
        store.createAppliance(store.find("buildings", 1), Json.obj("appliance_type_id", "electric_vehicle", "name", ""));
        FragmentApplianceBuilding shown = openGrid(main);
        GridView grid = (GridView) shown.getView().findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        View fridge = cell(grid, 0);
        assertEquals("Fridge", text(fridge, R.id.name_electrodomestic));
        assertEquals("D", text(fridge, R.id.icon_electrodomestic));
        assertEquals("\uf128", text(fridge, R.id.icon_tipus_electrodomestic));
        assertEquals("Electric vehicle", text(cell(grid, 2), R.id.name_electrodomestic));
        assertEquals("\uf256", text(cell(grid, 2), R.id.icon_tipus_electrodomestic));

        // Emptying the store behind the app and reopening checks the empty case: no_items is shown
        // and the grid is gone, not merely empty.
        store.coll("appliances").clear();
        shown = openGrid(main);
        assertEquals(View.VISIBLE, shown.getView().findViewById(R.id.no_items).getVisibility());
        assertEquals(View.GONE, shown.getView().findViewById(R.id.gridview).getVisibility());
    }

    @Test
    public void addAnApplianceByType() {
        New_Activity main = login();
        FragmentApplianceBuilding shown = openGrid(main);
        shown.getView().findViewById(R.id.btn_more).performClick();
        AppRun.idle(1500);
        FragmentChooseAppliance choose = (FragmentChooseAppliance) top(main, FragmentChooseAppliance.class);
        // The type check runs inside the click, so the alert is read with no idle first.
        choose.getView().findViewById(R.id.guardar).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.noApplianceSelectedError), shadowOf(alert).getMessage().toString());
        alert.dismiss();

        GridView types = (GridView) choose.getView().findViewById(R.id.gridview);
        assertEquals("Fridge", text(cell(types, 0), R.id.name_electrodomestic));
        assertEquals("Oven", text(cell(types, 3), R.id.name_electrodomestic));
        // A view built by the adapter is tapped directly, so the adapter's views carry their own
        // click handling; cell 3 picks the oven type.
        cell(types, 3).performClick();
        ((TextView) choose.getView().findViewById(R.id.nom)).setText("Kitchen oven");
        choose.getView().findViewById(R.id.guardar).performClick();
        AppRun.idle(2000);
        // Two seeded appliances mean the new one gets id 3.
        assertEquals("oven", AppRun.server().store().find("appliances", 3).get("appliance_type_id"));
        assertFalse(choose.isAdded());
        GridView grid = (GridView) shown.getView().findViewById(R.id.gridview);
        assertEquals(3, grid.getAdapter().getCount());
        assertEquals("Kitchen oven", text(cell(grid, 2), R.id.name_electrodomestic));
    }

    @Test
    public void okWhenTheTypesDidNotArriveAsksForAType() {
        New_Activity main = login();
        FragmentApplianceBuilding shown = openGrid(main);
        AppRun.server().reset(); // the session ends, so the chooser's types request fails
        shown.getView().findViewById(R.id.btn_more).performClick();
        // The failed types request raises an alert that is dismissed first; OK with an empty type
        // list must still ask for a type.
        AppRun.alertShown(main).dismiss();
        top(main, FragmentChooseAppliance.class).getView().findViewById(R.id.guardar).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.noApplianceSelectedError), shadowOf(alert).getMessage().toString());
    }

    @Test
    public void editAnAppliance() {
        New_Activity main = login();
        FragmentApplianceBuilding shown = openGrid(main);
        FragmentApplianceBuildingEdit page = edit(main, shown, 0);
        assertEquals("Fridge", text(page.getView(), R.id.name_generic));
        ((TextView) page.getView().findViewById(R.id.descripcio_edit)).setText("Big fridge");
        // Saving sends the new name to appliance 1, and cancelar then returns to the same grid,
        // which must show the name without being reopened from the drawer.
        page.getView().findViewById(R.id.guardar).performClick();
        AppRun.idle(1500);
        assertEquals("Big fridge", AppRun.server().store().find("appliances", 1).get("name"));
        page.getView().findViewById(R.id.cancelar).performClick();
        AppRun.idle(1500);
        GridView grid = (GridView) shown.getView().findViewById(R.id.gridview);
        assertEquals("Big fridge", text(cell(grid, 0), R.id.name_electrodomestic));
    }

    @Test
    public void deleteAnAppliance() {
        New_Activity main = login();
        FragmentApplianceBuilding shown = openGrid(main);
        // Position 1 is appliance 2; its delete button asks first.
        edit(main, shown, 1).getView().findViewById(R.id.eliminar).performClick();
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.warningApplianceDelete), shadowOf(alert).getMessage().toString());
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppRun.idle(1500);
        assertEquals(null, AppRun.server().store().find("appliances", 2));
        GridView grid = (GridView) shown.getView().findViewById(R.id.gridview);
        // One cell, the fridge, is left after appliance 2 is removed.
        assertEquals(1, grid.getAdapter().getCount());
        assertEquals("Fridge", text(cell(grid, 0), R.id.name_electrodomestic));
    }

    @Test
    public void swipingThroughAppliancesKeepsOnlyTheNearPages() {
        New_Activity main = login();
        Store store = AppRun.server().store();
        // Three more ovens make five appliances, so the pager has pages 0 to 4.
        for (int i = 0; i < 3; i++) store.createAppliance(store.find("buildings", 1), Json.obj("appliance_type_id", "oven", "name", "Oven " + i));
        edit(main, openGrid(main), 0);
        ViewPager pager = top(main, FragmentElectrodomesticPager.class).getView().findViewById(R.id.view_pager_medidor);
        // Jumping page by page without animation ends on the last page.
        for (int i = 1; i < 5; i++) {
            pager.setCurrentItem(i, false);
            AppRun.idle(300);
        }
        int pages = 0;
        for (Fragment f : main.getFragmentManager().getFragments()) {
            if (f instanceof FragmentApplianceBuildingEdit) pages++;
        }
        // All attached fragments are counted, hidden ones too, so pages far from the last one must
        // be removed, leaving it and its one neighbour.
        assertEquals(2, pages);
    }

    @Test
    public void answersThatComeAfterTheUserLeftAreDropped() {
        New_Activity main = login();
        java.util.List<Throwable> crashes = AppRun.watchCallbackCrashes();
        // Holding the store's monitor while the user moves on holds back any answer that needs it
        // until the screen is gone, so the callbacks run for a screen the user left.
        synchronized (AppRun.server().store()) {
            main.findViewById(R.id.nav_electrodomestico).performClick();
            AppRun.idle(500);
            main.onNavigationDrawerItemSelected(New_Activity.MEDIDORES);
            AppRun.idle(500);
        }
        FragmentApplianceBuilding shown = openGrid(main);
        synchronized (AppRun.server().store()) {
            shown.getView().findViewById(R.id.btn_more).performClick();
            AppRun.idle(500);
            main.onBackPressed(); // the loading overlay covers the chooser's own buttons
            AppRun.idle(500);
        }
        // The extra wait lets the held answers arrive and their callbacks run before the crash
        // list is read.
        AppRun.idle(1500);
        // Comparing the list's string shows any recorded traces in the failure message.
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void groupActionsOnTheEditScreen() {
        New_Activity main = login();
        Store store = AppRun.server().store();
        store.createAppliance(store.find("buildings", 1), Json.obj("appliance_type_id", "electric_vehicle", "name", "Car"));
        store.createAppliance(store.find("buildings", 1), Json.obj("appliance_type_id", "solar_panel", "name", "Panels"));

        // The fridge's group button leads to the questions screen.
        edit(main, openGrid(main), 0).getView().findViewById(R.id.button_txt).performClick();
        AppRun.idle(1000);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentPreguntas);

        // Position 2 is the car added above, appliance id 3, whose type offers manual training in
        // a web page.
        FragmentApplianceBuildingEdit page = edit(main, openGrid(main), 2);
        assertEquals(main.getString(R.string.manualTraining), text(page.getView(), R.id.text_tipus));
        page.getView().findViewById(R.id.button_txt).performClick();
        AppRun.idle(1000);
        Fragment web = top(main, Fragment_Web_View.class);
        String url = shadowOf((WebView) web.getView().findViewById(R.id.web_view)).getLastLoadedUrl();
        assertTrue(url, url.contains("?page_redirect=/buildings/1/appliances/3/manual_training&"));

        // Position 3 is the solar panels, whose button leads to the meters screen.
        edit(main, openGrid(main), 3).getView().findViewById(R.id.button_txt).performClick();
        AppRun.idle(1000);
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentMedidores);
    }
}
