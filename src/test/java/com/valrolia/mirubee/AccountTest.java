/*
 * Robolectric tests that drive the app's account flows against the stub server behind AppRun: a
 * saved login, the login form, the demo tile, account creation, account settings, logging out,
 * checking the login again on resume, and the push token. Every test resets the stub first. Most
 * tests then read the "MIRUBEE" preferences, where the app keeps "user", "password" and
 * "google_id", or the store behind the stub. Two tests hold the store's monitor around a tap, so
 * the server answers only after the screen has been left. The helpers open the creation form, fill
 * it, find a country's spinner position and tap rows of the options dialog.
 */
package com.valrolia.mirubee;

import android.app.AlertDialog;
import android.app.Application;
import android.app.Fragment;
import android.content.Intent;
import android.content.SharedPreferences;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.KeyEvent;
import android.widget.EditText;
import android.widget.Spinner;

import com.google.firebase.iid.FirebaseInstanceId;
import com.valrolia.ServicesTools.ServiceToolsV2;
import com.valrolia.Singleton.SingletonMirubee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.util.List;

import apistub.Store;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AccountTest {

    /**
     * An account the stub knows after a reset; the tests show that it accepts DEMO_PASSWORD.
     */
    private static final String DEMO = "demo@energy-app.example";

    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * The same preferences file the app writes. Mode 0 is Context.MODE_PRIVATE.
     */
    private final SharedPreferences prefs = app.getSharedPreferences("MIRUBEE", 0);

    @Test
    public void savedLoginOpensTheBuildingsRealTime() {
        AppRun.server().reset();
        // Every test that starts logged in empties the stub's questions collection first, except
        // the push token test.
        AppRun.server().store().coll("questions").clear();
        New_Activity main = AppRun.startLoggedIn(DEMO, "DEMO_PASSWORD", New_Activity.class);
        // Gives the login requests and the first screen's loading time to finish before the
        // container is read.
        AppRun.idle(2000);
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(shown), shown instanceof FragmentRealTimePager);
    }

    @Test
    public void savedLoginTheServerRefusesOpensLogin() {
        AppRun.server().reset();
        // The only check here is the activity class handed to startLoggedIn: with a password the
        // stub refuses, the app must land on LoginActivity.
        AppRun.startLoggedIn(DEMO, "OLD_PASSWORD", LoginActivity.class);
    }

    @Test
    public void loginWithTheFormSavesTheLoginAndOpensTheMeterListOfABuildingWithoutMeters() {
        AppRun.server().reset();
        LoginActivity login = AppRun.openLogin();
        ((EditText) login.findViewById(R.id.logInEmail)).setText(" second@energy-app.example");
        ((EditText) login.findViewById(R.id.logInPassword)).setText("SECOND_PASSWORD");
        // The email was typed with a leading space, and the saved "user" below has none, so the
        // form trims the email before it logs in and saves it.
        login.findViewById(R.id.Login).performClick();

        Intent next = AppRun.nextStartedActivity();
        assertEquals(New_Activity.class.getName(), next.getComponent().getClassName());
        assertTrue(login.isFinishing());
        assertEquals("second@energy-app.example", prefs.getString("user", null));
        assertEquals("SECOND_PASSWORD", prefs.getString("password", null));
        New_Activity main = Robolectric.buildActivity(New_Activity.class, next).setup().get();
        AppRun.idle(300);
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.container);
        // The second account's building has no meters, so the meter list opens instead of the
        // real-time pager.
        assertTrue(String.valueOf(shown), shown instanceof FragmentMedidores);
    }

    @Test
    public void wrongPasswordShowsTheServersMessage() {
        AppRun.server().reset();
        LoginActivity login = AppRun.openLogin();
        ((EditText) login.findViewById(R.id.logInEmail)).setText(DEMO);
        ((EditText) login.findViewById(R.id.logInPassword)).setText("WRONG");
        login.findViewById(R.id.Login).performClick();

        AlertDialog alert = AppRun.alertShown(login);
        assertEquals("Incorrect email or password", shadowOf(alert).getMessage().toString());
        assertEquals(app.getString(R.string.errorTitle), shadowOf(alert).getTitle().toString());
        assertFalse(login.isFinishing());
        // A refused login saves nothing in the preferences.
        assertNull(prefs.getString("user", null));
    }

    @Test
    public void emailWithoutAtIsRefusedBeforeAnyRequest() {
        AppRun.server().reset();
        LoginActivity login = AppRun.openLogin();
        ((EditText) login.findViewById(R.id.logInEmail)).setText("demo.energy-app.example");
        ((EditText) login.findViewById(R.id.logInPassword)).setText("DEMO_PASSWORD");
        login.findViewById(R.id.Login).performClick();

        // The login screen is opened again, silently; a request would have brought the server's
        // message in an alert, as a wrong password does.
        Intent next = AppRun.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // The login screen is reopened with LoginIncorrect as its control extra.
        assertEquals(LoginActivity.Control.LoginIncorrect, next.getSerializableExtra(LoginActivity.CONST_CONTROL));
        assertTrue(login.isFinishing());
    }

    @Test
    public void demoTileLogsInWithTheDemoAccount() {
        AppRun.server().reset();
        LoginActivity login = AppRun.openLogin();
        // The demo tile logs in with the demo account without anything typed into the form.
        login.findViewById(R.id.FrameDemo).performClick();

        Intent next = AppRun.nextStartedActivity();
        assertEquals(New_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals(DEMO, prefs.getString("user", null));
    }

    @Test
    public void theLoginScreenStillWorksAfterItsActivityIsRecreated() {
        AppRun.server().reset();
        Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<LoginActivity> login = Robolectric.buildActivity(LoginActivity.class, AppRun.nextStartedActivity()).setup();
        // recreate destroys the activity and builds a new one from the same intent. The tap that
        // follows checks that the new instance still wires the demo tile.
        login.recreate();
        AppRun.idle(100);
        login.get().findViewById(R.id.FrameDemo).performClick();
        assertEquals(New_Activity.class.getName(), AppRun.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void leavingTheNewAccountFormWhileTheAccountIsCreatedIsNoCrash() {
        AppRun.server().reset();
        CrearUsuario form = openCrearUsuario();
        // CrearUsuario is a fragment inside LoginActivity, so the back key goes to that activity.
        LoginActivity login = (LoginActivity) form.getActivity();
        fill(form, "new@energy-app.example", "NEW_PASSWORD", "NEW_PASSWORD");
        // Ticking the terms box lets the creation request go out; without it a terms alert is
        // shown instead.
        form.getView().findViewById(R.id.checkbox).performClick();
        Store store = AppRun.server().store();
        synchronized (store) { // the account is created only after the form is left
            form.getView().findViewById(R.id.crear_cuenta).performClick();
            // Back pops the form, which puts the Login fragment back in the container while the
            // request is still held.
            login.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            AppRun.idle(300);
        }
        // The monitor has been released, so this waits until the stub has created the account. The
        // idle that follows lets the app's response callback run after the form has gone.
        AppRun.until(() -> store.userByEmail("new@energy-app.example") != null);
        AppRun.idle(500);
        assertTrue(login.getSupportFragmentManager().findFragmentById(R.id.container) instanceof Login);
    }

    @Test
    public void createAnAccountRegistersAndLogsInWithIt() {
        AppRun.server().reset();
        CrearUsuario form = openCrearUsuario();
        fill(form, "new@energy-app.example", "NEW_PASSWORD", "NEW_PASSWORD");
        Spinner country = (Spinner) form.getView().findViewById(R.id.spinner_pais);
        // The spinner positions are assumed to follow the order of SingletonMirubee's country
        // list.
        country.setSelection(countryIndex("FR"));
        form.getView().findViewById(R.id.checkbox).performClick();
        form.getView().findViewById(R.id.crear_cuenta).performClick();

        AlertDialog created = AppRun.alertShown(form.getActivity());
        assertEquals(app.getString(R.string.newUserOK), shadowOf(created).getTitle().toString());
        assertEquals("FR", AppRun.server().store().userByEmail("new@energy-app.example").get("country"));
        // Accepting the success alert logs in with the new account.
        created.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent next = AppRun.nextStartedActivity();
        assertEquals(New_Activity.class.getName(), next.getComponent().getClassName());
        assertEquals("new@energy-app.example", prefs.getString("user", null));
        // No building yet: the buildings list, with the drawer locked.
        New_Activity main = Robolectric.buildActivity(New_Activity.class, next).setup().get();
        AppRun.idle(300);
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(shown), shown instanceof FragmentEdificis);
        DrawerLayout drawer = (DrawerLayout) main.findViewById(R.id.drawer_layout_menu_n);
        // A user with no building gets the buildings list, and the side drawer cannot be opened.
        assertEquals(DrawerLayout.LOCK_MODE_LOCKED_CLOSED, drawer.getDrawerLockMode(Gravity.START));
    }

    @Test
    public void createAnAccountChecksEmptyFieldsDifferentPasswordsAndTheTerms() {
        AppRun.server().reset();
        CrearUsuario form = openCrearUsuario();
        form.getView().findViewById(R.id.crear_cuenta).performClick();
        // With every field empty, a toast is shown and nothing is sent.
        assertEquals(app.getString(R.string.entra_usuario_contraseña), ShadowToast.getTextOfLatestToast());

        fill(form, "new@energy-app.example", "NEW_PASSWORD", "OTHER_PASSWORD");
        form.getView().findViewById(R.id.crear_cuenta).performClick();
        assertEquals(app.getString(R.string.contraseñas_diferentes), ShadowToast.getTextOfLatestToast());

        fill(form, "new@energy-app.example", "NEW_PASSWORD", "NEW_PASSWORD");
        form.getView().findViewById(R.id.crear_cuenta).performClick();
        // Both passwords match but the terms box is unticked, so the terms alert is shown and no
        // account is created.
        AlertDialog terms = AppRun.alertShown(form.getActivity());
        assertEquals(app.getString(R.string.condiciones_legales), shadowOf(terms).getTitle().toString());
        AppRun.idle(300);
        assertNull(AppRun.server().store().userByEmail("new@energy-app.example"));
    }

    @Test
    public void createAnAccountWithAUsedEmailShowsTheServersMessage() {
        AppRun.server().reset();
        CrearUsuario form = openCrearUsuario();
        fill(form, "second@energy-app.example", "NEW_PASSWORD", "NEW_PASSWORD");
        form.getView().findViewById(R.id.checkbox).performClick();
        form.getView().findViewById(R.id.crear_cuenta).performClick();

        AlertDialog error = AppRun.alertShown(form.getActivity());
        assertEquals("A user with this email already exists", shadowOf(error).getMessage().toString());
        // The existing account keeps its password, so the request changed nothing.
        assertEquals("SECOND_PASSWORD", AppRun.server().store().userByEmail("second@energy-app.example").get("password"));
    }

    @Test
    public void accountSettingsSaveTheCountryWithPutMe() {
        AppRun.server().reset();
        AppRun.server().store().coll("questions").clear();
        New_Activity main = AppRun.startLoggedIn(DEMO, "DEMO_PASSWORD", New_Activity.class);
        openOption(main, R.id.configurar_cuenta);
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.container);
        assertTrue(String.valueOf(shown), shown instanceof FragmentConfigurarCuenta);
        ((Spinner) shown.getView().findViewById(R.id.spinner_pais)).setSelection(countryIndex("FR"));
        shown.getView().findViewById(R.id.guardar_cambios).performClick();

        // Saving returns to the real-time pager once the server has answered. The loop polls for
        // up to ten seconds.
        long end = System.currentTimeMillis() + 10000;
        while (!(main.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentRealTimePager)
                && System.currentTimeMillis() < end) {
            AppRun.idle(50);
        }
        assertTrue(main.getFragmentManager().findFragmentById(R.id.container) instanceof FragmentRealTimePager);
        // Reads "me" back from the server, so the check covers what was stored and not only what
        // the screen shows.
        assertEquals("FR", ServiceToolsV2.getObjectModel("me", null).getResponseMessage().optString("country"));
    }

    @Test
    public void leavingAccountSettingsWhileTheyAreSavedIsNoCrash() {
        AppRun.server().reset();
        AppRun.server().store().coll("questions").clear();
        New_Activity main = AppRun.startLoggedIn(DEMO, "DEMO_PASSWORD", New_Activity.class);
        openOption(main, R.id.configurar_cuenta);
        Fragment shown = main.getFragmentManager().findFragmentById(R.id.container);
        ((Spinner) shown.getView().findViewById(R.id.spinner_pais)).setSelection(countryIndex("FR"));
        // Collects any throwable raised by a server callback, so a crash after the settings screen
        // has closed fails the test.
        List<Throwable> crashes = AppRun.watchCallbackCrashes();
        synchronized (AppRun.server().store()) { // the settings are saved only after the screen is left
            shown.getView().findViewById(R.id.guardar_cambios).performClick();
            // Tapping this frame leaves the settings screen while the save request is held.
            main.findViewById(R.id.FrameGhraphCircular).performClick();
            AppRun.idle(300);
        }
        AppRun.until(() -> "FR".equals(AppRun.server().store().userByEmail(DEMO).get("country")));
        // Idles until a crash is caught or three seconds pass. Comparing the list's text with "[]"
        // makes a failure print the crashes.
        AppRun.idleUntil(() -> !crashes.isEmpty(), 3000);
        assertEquals("[]", crashes.toString());
    }

    @Test
    public void logOutDeletesTheCredentialsAndEndsOnLogin() {
        AppRun.server().reset();
        AppRun.server().store().coll("questions").clear();
        New_Activity main = AppRun.startLoggedIn(DEMO, "DEMO_PASSWORD", New_Activity.class);
        openOption(main, R.id.desconnectar);
        AlertDialog confirm = AppRun.alertShown(main);
        assertEquals(app.getString(R.string.logoutConfirmation), shadowOf(confirm).getMessage().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        Intent next = AppRun.nextStartedActivity();
        // Logging out restarts from the splash screen and finishes the main activity.
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
        assertNull(prefs.getString("user", null));
        assertNull(prefs.getString("password", null));
        Robolectric.buildActivity(SplashActivity.class, next).setup();
        // With the credentials deleted, the splash screen forwards to login.
        assertEquals(LoginActivity.class.getName(), AppRun.nextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void backFromTheBackgroundValidatesTheLoginAgain() {
        AppRun.server().reset();
        // commit writes the credentials at once, before the splash screen reads them.
        prefs.edit().putString("user", DEMO).putString("password", "DEMO_PASSWORD").commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        ActivityController<New_Activity> main = Robolectric.buildActivity(New_Activity.class, AppRun.nextStartedActivity()).setup();
        AppRun.idle(300);
        // The session token of the first login, used below to see whether another login happened.
        String token = SingletonMirubee.getInstance().tockenSession();

        // Pausing and resuming the activity makes it log in again, which changes the session
        // token.
        main.pause().resume();
        long end = System.currentTimeMillis() + 10000;
        while (token.equals(SingletonMirubee.getInstance().tockenSession()) && System.currentTimeMillis() < end) {
            AppRun.idle(50);
        }
        assertNotEquals(token, SingletonMirubee.getInstance().tockenSession());
        AppRun.idle(300);
        assertFalse(main.get().isFinishing());
        // The login is still valid, so no other activity is started and the main screen stays
        // open.
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void pushTokenIsStoredAfterALoginAndSentWithTheNext() {
        AppRun.server().reset();
        AppRun.startLoggedIn(DEMO, "DEMO_PASSWORD", New_Activity.class);
        String token = FirebaseInstanceId.getInstance().getToken();
        long end = System.currentTimeMillis() + 10000;
        // The token is saved as "google_id" only some time after the login, so this loop polls for
        // up to ten seconds.
        while (!token.equals(prefs.getString("google_id", "")) && System.currentTimeMillis() < end) {
            AppRun.idle(50);
        }
        assertEquals(token, prefs.getString("google_id", ""));
        // The first login went out before the token was known, so the stub has no client_id for
        // the account yet.
        assertNull(AppRun.server().store().userByEmail(DEMO).get("client_id"));

        Robolectric.buildActivity(SplashActivity.class).setup();
        // Another start of the splash screen logs in again, and this time the request carries the
        // stored token as client_id.
        AppRun.nextStartedActivity();
        assertEquals(token, AppRun.server().store().userByEmail(DEMO).get("client_id"));
    }

    private static CrearUsuario openCrearUsuario() {
        LoginActivity login = AppRun.openLogin();
        // The register tile puts CrearUsuario in the container. The short idle lets that
        // transaction run before the container is read.
        login.findViewById(R.id.FrameRegister).performClick();
        AppRun.idle(100);
        return (CrearUsuario) login.getSupportFragmentManager().findFragmentById(R.id.container);
    }

    private static void fill(CrearUsuario form, String email, String password, String repeated) {
        ((EditText) form.getView().findViewById(R.id.logInEmail)).setText(email);
        ((EditText) form.getView().findViewById(R.id.logInPassword)).setText(password);
        ((EditText) form.getView().findViewById(R.id.logInRepetirPassword)).setText(repeated);
    }

    /**
     * Returns the spinner position of a country code. An unknown code throws AssertionError, so
     * the test fails here and never selects -1.
     */
    private static int countryIndex(String code) {
        for (int i = 0; i < SingletonMirubee.getInstance().getCountryList().size(); i++) {
            if (code.equals(SingletonMirubee.getInstance().getCountryList().get(i).getCodeCountry())) return i;
        }
        throw new AssertionError("no country " + code);
    }

    /** Opens the options dialog with the top-right icon and taps one of its rows. */
    private static void openOption(New_Activity main, int row) {
        main.findViewById(R.id.icon_top_right).performClick();
        AppRun.idle(100);
        // The options dialog sits in the support fragment manager under the tag "dialog", while
        // the screens are checked through the platform fragment manager.
        FragmentOpcionsTopRight options = (FragmentOpcionsTopRight) main.getSupportFragmentManager().findFragmentByTag("dialog");
        options.getView().findViewById(row).performClick();
        AppRun.idle(100);
    }
}
