/*
 * Robolectric tests that drive the logged-in main activity through building groups: opening the
 * group list and selecting a group, creating one, renaming the selected one, deleting it and
 * choosing its buildings. Every test first calls start, which reseeds the stub server's store and
 * writes the group and building selection into the shared preferences before logging in, so the
 * activity reads that selection on its first start. The helpers read back what the app shows (the
 * fragment in the container, list rows, the header title, whether group mode is on) and what the
 * server stored, and each test checks both sides.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.app.Fragment;
import android.content.DialogInterface;
import android.view.View;
import android.widget.CheckBox;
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

import java.util.Arrays;
import java.util.Map;

import apistub.Json;
import apistub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class GroupsTest {
    private static final String DEMO = "demo@energy-app.example";

    /**
     * Set by start; every helper here reads it, so start must run before any of them.
     */
    private New_Activity main;
    private Store store;

    /** Seeds the replacement (with a second building of the demo user), saves the group selection and logs in. */
    private void start(int group) {
        store = AppRun.server().store();
        AppRun.server().reset();
        store.coll("questions").clear();
        // Added after the reset so the reset cannot remove it; chooseTheGroupsBuildings finds it
        // in the second row and expects its id, 3, to be stored.
        store.createBuilding(store.userByEmail(DEMO), Json.obj("name", "Beach house", "postal_code", "17001"));
        // commit writes synchronously, so the activity started next already sees the selection; a
        // group of 0 is what deleteTheSelectedGroupClearsTheSelection expects once no group is
        // selected.
        RuntimeEnvironment.getApplication().getSharedPreferences("MIRUBEE", 0).edit()
                .putInt("group_selected", group).putInt("building_selected", 1).commit();
        main = AppRun.startLoggedIn(DEMO, "DEMO_PASSWORD", New_Activity.class);
        AppRun.idle(1000);
    }

    /**
     * Idles first so fragment transactions queued by the last click are applied before the
     * container is read.
     */
    private Fragment shown() {
        AppRun.idle(300);
        return main.getFragmentManager().findFragmentById(R.id.container);
    }

    private View row(int i) {
        ListView list = (ListView) shown().getView().findViewById(R.id.list);
        // Makes the list create its row views now; without it getChildAt can return null because
        // no layout pass has run.
        shadowOf(list).populateItems();
        return list.getChildAt(i);
    }

    private String header() {
        return ((TextView) main.findViewById(R.id.house_title)).getText().toString();
    }

    /**
     * Group mode is judged by whether the edit-group menu entry is visible.
     */
    private boolean groupMode() {
        return main.findViewById(R.id.nav_editar_grupo).getVisibility() == View.VISIBLE;
    }

    private Map<String, Object> group(long id) {
        // Reads under the store's monitor, the same lock the tests hold when they touch the store
        // directly.
        synchronized (store) {
            return store.find("building_groups", id);
        }
    }

    @Test
    public void groupListShowsTheGroupsAndATapEntersGroupMode() {
        start(0);
        // The top-right icon shows a support dialog fragment tagged "dialog"; its configure-groups
        // button leads to the group list.
        main.findViewById(R.id.icon_top_right).performClick();
        AppRun.idle(300);
        ((android.support.v4.app.DialogFragment) main.getSupportFragmentManager().findFragmentByTag("dialog"))
                .getDialog().findViewById(R.id.configurar_grupos).performClick();
        assertTrue(shown() instanceof FragmentGrupos);
        assertEquals("My homes", ((TextView) row(0).findViewById(R.id.nom_edifici)).getText().toString());

        // Selecting the first group saves its id, 1, as the preference and opens the real-time
        // screen titled with the group name.
        row(0).performClick();
        assertTrue(shown() instanceof FragmentRealTime);
        assertEquals(1, RuntimeEnvironment.getApplication().getSharedPreferences("MIRUBEE", 0).getInt("group_selected", 0));
        assertTrue(groupMode());
        assertEquals("My homes", header());
    }

    @Test
    public void createGroupChecksTheNameThenSelectsItAndOpensItsBuildingChoice() {
        start(0);
        main.onNavigationDrawerItemSelected(New_Activity.GRUPOS);
        shown().getView().findViewById(R.id.btn_more).performClick();
        Fragment form = shown();
        assertTrue(form instanceof FragmentGrupo);
        // Saving with an empty name shows the required-fields toast and keeps the form on screen.
        form.getView().findViewById(R.id.guardar).performClick();
        assertEquals(main.getString(R.string.todosCamposObligatorios), ShadowToast.getTextOfLatestToast());

        ((EditText) form.getView().findViewById(R.id.nom)).setText("Holiday homes");
        form.getView().findViewById(R.id.guardar).performClick();
        // The seeded group has id 1, so the new one gets 2; it becomes the selected group and the
        // app goes on to pick its buildings.
        AppRun.until(() -> shown() instanceof FragmentGrupoSelectBuilding);
        assertEquals(2, SingletonMirubee.getInstance().groupSelected);
        assertEquals("Holiday homes", group(2).get("name"));
        assertTrue(groupMode());
        assertEquals("Holiday homes", header());
    }

    @Test
    public void renameTheSelectedGroup() {
        // With group 1 selected the edit-group entry is shown, so the click opens the form filled
        // with that group's name.
        start(1);
        main.findViewById(R.id.nav_editar_grupo).performClick();
        Fragment form = shown();
        EditText name = (EditText) form.getView().findViewById(R.id.nom);
        assertEquals("My homes", name.getText().toString());
        name.setText("Family homes");
        form.getView().findViewById(R.id.guardar).performClick();
        AppRun.until(() -> shown() instanceof FragmentRealTime);
        assertEquals("Family homes", group(1).get("name"));
        // Renaming keeps the group's building list as it was.
        assertEquals(Arrays.asList(1L), group(1).get("buildings_id"));
        assertEquals("Family homes", header());
    }

    @Test
    public void deleteTheSelectedGroupClearsTheSelection() {
        start(1);
        // In group mode the header opens the group list, where row 0 is group 1.
        main.findViewById(R.id.rl_building).performClick();
        assertTrue(shown() instanceof FragmentGrupos);
        row(0).findViewById(R.id.delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(main.getString(R.string.deleteGroupConfirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // With no group left the app falls back to the per-building pager, the selection returns
        // to 0 and the header shows the selected building's name.
        AppRun.until(() -> shown() instanceof FragmentRealTimePager);
        assertNull(group(1));
        assertEquals(0, SingletonMirubee.getInstance().userData().getGroups().size());
        assertEquals(0, RuntimeEnvironment.getApplication().getSharedPreferences("MIRUBEE", 0).getInt("group_selected", -1));
        assertTrue(!groupMode());
        assertEquals("Demo home", header());
    }

    @Test
    public void chooseTheGroupsBuildings() {
        start(1);
        main.findViewById(R.id.nav_seleccionar_ubicacion_grupo).performClick();
        assertTrue(shown() instanceof FragmentGrupoSelectBuilding);
        // Row 0 is building 1, already in the group; row 1 is the building start added.
        CheckBox demo = (CheckBox) row(0).findViewById(R.id.respuesta);
        CheckBox beach = (CheckBox) row(1).findViewById(R.id.respuesta);
        assertTrue(demo.isChecked());
        assertTrue(!beach.isChecked());

        // Checking the new building and unchecking the first leaves only building 3 in the group.
        beach.performClick();
        demo.performClick();
        shown().getView().findViewById(R.id.guardar).performClick();
        AppRun.until(() -> shown() instanceof FragmentRealTime);
        assertEquals(Arrays.asList(3L), group(1).get("buildings_id"));
        // The store keeps ids as Long and the model as Integer, hence 3L above and 3 here; the
        // lists would not be equal otherwise.
        assertEquals(Arrays.asList(3), SingletonMirubee.getInstance().getGroupSelected().getBuildings_id());
    }
}
