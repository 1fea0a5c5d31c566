package com.valrolia.mirubee;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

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

    /** Idles the main looper until an activity start is recorded, for at most ten seconds. */
    static Intent nextStartedActivity() {
        long end = System.currentTimeMillis() + 10000;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
            if (intent != null) {
                return intent;
            }
            sleep();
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
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    /** Lets the app's threads and the main looper run for the given time. */
    static void idle(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            sleep();
        }
    }

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    /**
     * Like idle, but the main looper's clock moves on with real time, so delayed posts
     * (Handler.postDelayed) and layout passes run as they would on a device.
     */
    static void run(long millis) {
        long end = System.currentTimeMillis() + millis;
        while (System.currentTimeMillis() < end) {
            long t = System.currentTimeMillis();
            sleep();
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(System.currentTimeMillis() - t));
        }
    }

    /** Runs the app as run does until the condition holds, for at most maxMillis. */
    static void runUntil(java.util.function.BooleanSupplier done, long maxMillis) {
        long end = System.currentTimeMillis() + maxMillis;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            run(50);
        }
    }
}
