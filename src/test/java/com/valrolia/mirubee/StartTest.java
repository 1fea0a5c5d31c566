/*
 * Robolectric tests of start-up that run SplashActivity under three conditions (no saved login, a
 * saved Google login, no network) and check where it goes next. Each test builds SplashActivity,
 * takes the intent it started from AppRun.nextStartedActivity, and checks the target class and the
 * LoginActivity.CONST_CONTROL extra. Two tests then build LoginActivity from that same intent to
 * check what it shows.
 */
package com.valrolia.mirubee;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.support.v4.app.Fragment;

import com.valrolia.Singleton.SingletonMirubee;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StartTest {

    @Test
    public void withNoSavedLoginTheCountriesLoadAndLoginOpens() {
        AppRun.server();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = AppRun.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        // No extras means LoginActivity receives no control value.
        assertNull(next.getExtras());
        // The splash run must have filled the shared country list before handing over to login.
        assertFalse(SingletonMirubee.getInstance().getCountryList().isEmpty());

        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, next).setup().get();
        Fragment shown = login.getSupportFragmentManager().findFragmentById(R.id.container);
        assertTrue(shown instanceof Login);
        // With no control value, login opens without any dialog.
        assertNull(ShadowDialog.getLatestDialog());
    }

    @Test
    public void aSavedGoogleLoginOpensLoginWithTheGoogleAlert() {
        AppRun.server();
        // The preferences are written before SplashActivity is built so that its start-up reads
        // them; commit() writes them at once.
        RuntimeEnvironment.getApplication().getSharedPreferences("MIRUBEE", 0).edit()
                .putString("user", "demo@energy-app.example").putString("password", "DEMO_PASSWORD")
                .putInt("loginType", Constants.LoginGoogle).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = AppRun.nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(LoginActivity.Control.GoogleNoConecta, next.getSerializableExtra(LoginActivity.CONST_CONTROL));
    }

    @Test
    public void withNoNetworkLoginOpensWithTheNoInternetAlert() {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // A null active network makes the device look offline, so this test starts no API
        // replacement.
        shadowOf(cm).setActiveNetworkInfo(null);
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = AppRun.nextStartedActivity();
        assertEquals(LoginActivity.Control.NoHayInternet, next.getSerializableExtra(LoginActivity.CONST_CONTROL));

        Robolectric.buildActivity(LoginActivity.class, next).setup();
        // The alert LoginActivity shows for NoHayInternet must carry the app's no-connection
        // string.
        android.app.AlertDialog alert = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.no_conexion_internet),
                shadowOf(alert).getMessage().toString());
    }
}
