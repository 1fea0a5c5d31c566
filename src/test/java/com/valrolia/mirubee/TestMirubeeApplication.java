package com.valrolia.mirubee;

import org.greenrobot.eventbus.EventBus;

import java.lang.reflect.Field;

/**
 * Robolectric reuses one sandbox for every test, so EventBus's default instance survives from one
 * test to the next and MirubeeApplication's installDefaultEventBus() would throw. Clear it first.
 */
public class TestMirubeeApplication extends MirubeeApplication {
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
        super.onCreate();
    }
}
