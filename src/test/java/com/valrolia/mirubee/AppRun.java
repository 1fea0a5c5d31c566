package com.valrolia.mirubee;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.RuntimeEnvironment;

import apistub.ApiServer;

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

    static void sleep() {
        try {
            Thread.sleep(20);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }
}
