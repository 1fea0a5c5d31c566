package com.valrolia.mirubee;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import apistub.ApiServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/** Runs the app's own threads under Robolectric against the API replacement in stubs/. */
final class AppRun {
    private AppRun() {
    }

    /** The replacement, started once per JVM on the port that mirubee.api.url names. */
    static ApiServer server() {
        return ApiServer.start(Integer.getInteger("api.port", 18443));
    }

    /** Runs the main looper until an activity start is recorded, for at most ten seconds. */
    static Intent nextStartedActivity() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            step();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
        }
        fail("no activity was started");
        return null;
    }

    /** Saves the credentials as a past login would, starts SplashActivity and opens what it starts. */
    static <T extends Activity> T startLoggedIn(String user, String password, Class<T> expected) {
        server();
        RuntimeEnvironment.getApplication().getSharedPreferences("MIRUBEE", 0).edit()
                .putString("user", user).putString("password", password)
                .putInt("loginType", Constants.LoginMail).commit();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStartedActivity();
        assertEquals(expected.getName(), next.getComponent().getClassName());
        T activity = Robolectric.buildActivity(expected, next).setup().get();
        idle(500); // the first screen's own transactions run before a test moves on, as before a user's tap
        return activity;
    }

    /** Lets the app's threads and the main looper run for the given time. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
        }
    }

    /**
     * Sleeps a moment and moves the main looper's clock on by the time that passed, running what is
     * due, so delayed posts, frames and layout passes come in the order they would on a device.
     */
    static void step() {
        long t = System.currentTimeMillis();
        sleep();
        shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(Math.max(1, System.currentTimeMillis() - t)));
    }

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /** Lets the app's threads and the main looper run until the condition holds, for at most ten seconds. */
    static void until(java.util.function.BooleanSupplier done) {
        if (!idleUntil(done, 10000)) fail("condition not met in ten seconds");
    }

    /** Starts SplashActivity with no saved login and opens the LoginActivity it starts. */
    static LoginActivity openLogin() {
        server();
        Robolectric.buildActivity(SplashActivity.class).setup();
        Intent next = nextStartedActivity();
        assertEquals(LoginActivity.class.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(LoginActivity.class, next).setup().get();
    }

    /**
     * Idles until an alert (not a progress dialog) of the given activity is showing, for at most
     * ten seconds. Screens of earlier tests may still be polling, so other activities' alerts are
     * passed over.
     */
    static AlertDialog alertShown(Activity owner) {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            step();
            for (Dialog dialog : ShadowDialog.getShownDialogs()) {
                Context context = dialog.getContext();
                while (context instanceof ContextWrapper && context != owner) {
                    context = ((ContextWrapper) context).getBaseContext();
                }
                if (context == owner && dialog instanceof AlertDialog && !(dialog instanceof ProgressDialog)
                        && dialog.isShowing()) {
                    return (AlertDialog) dialog;
                }
            }
        }
        fail("no alert was shown");
        return null;
    }

    /** Runs the main looper until the condition holds, for at most the given time; tells whether it held. */
    static boolean idleUntil(java.util.function.BooleanSupplier condition, long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            step();
            if (condition.getAsBoolean()) {
                return true;
            }
        }
        return false;
    }

    /** Records the uncaught exceptions of the app's threads from now on (on a device, each one ends the app). */
    static java.util.List<Throwable> crashes() {
        java.util.List<Throwable> crashes = new java.util.concurrent.CopyOnWriteArrayList<>();
        Thread.setDefaultUncaughtExceptionHandler((t, e) -> crashes.add(e));
        return crashes;
    }

    /** The reseeded replacement without the seed's questions and the readings of meter 1, for tests that store their own. */
    static ApiServer resetWithoutReadings() {
        ApiServer s = server();
        s.reset();
        s.store().coll("questions").clear();
        for (long c = 1; c <= 3; c++) {
            s.store().clearReadings(1, c);
        }
        return s;
    }
}
