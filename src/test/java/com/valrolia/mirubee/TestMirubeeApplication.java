package com.valrolia.mirubee;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;
import java.net.URL;
import java.net.URLStreamHandler;
import java.net.URLStreamHandlerFactory;

/**
 * Robolectric reuses one sandbox for every test, so EventBus's default instance survives from one
 * test to the next and MirubeeApplication's installDefaultEventBus() would throw. Clear it first.
 */
public class TestMirubeeApplication extends MirubeeApplication {
    private static boolean androidHttps;

    @Override
    public void onCreate() {
        try {
            Field f = EventBus.class.getDeclaredField("defaultInstance");
            f.setAccessible(true);
            f.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        EventBus.clearCaches();
        useAndroidHttps();
        super.onCreate();
    }

    /**
     * https URLs get Android's own connection (the platform's okhttp, in android-all) instead of
     * the JVM's. The JVM's drops the body of a 401 answer to a request sent in streaming mode (it
     * throws HttpRetryException inside, so getErrorStream() is null); Android's gives it like any
     * other error body, and the app reads the server's message there. The factory can be set only
     * once per JVM, so a later sandbox keeps the first one.
     */
    private static void useAndroidHttps() {
        if (androidHttps) return;
        androidHttps = true;
        try {
            URL.setURLStreamHandlerFactory(new URLStreamHandlerFactory() {
                @Override
                public URLStreamHandler createURLStreamHandler(String protocol) {
                    return "https".equals(protocol) ? new com.android.okhttp.HttpsHandler() : null;
                }
            });
        } catch (Error alreadySet) {
            // set by an earlier sandbox of this JVM
        }
    }
}
