/*
 * Sets up process-wide services when the app starts: onCreate installs the default EventBus, and a
 * Google Analytics tracker is created lazily on first request. sendTracker reports a screen view
 * by tagging the shared tracker with a page and screen name and sending one hit.
 */
package com.valrolia.mirubee;

import android.app.Application;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import org.greenrobot.eventbus.EventBus;

/**
 * Inicia la app; define el eventbus por defecto para la ejecución del
 * patrón GOF observer y gestiona el tracker de Google Analytics.
 */
public class MirubeeApplication extends Application {

    private String TAG = "oncreate()";
    private Tracker mTracker;

    @Override
    public void onCreate() {
        super.onCreate();
        Log.v(TAG, "onCreate");

        Log.v(TAG, "initializing service locator");

        Log.v(TAG, "initializing event bus");
        // installDefaultEventBus has to run before any EventBus.getDefault() call; subscriber
        // exceptions are rethrown and events with no subscriber are dropped quietly.
        EventBus.builder().logNoSubscriberMessages(false)
                .sendNoSubscriberEvent(false).throwSubscriberException(true)
                .installDefaultEventBus();

        Log.v(TAG, "initializing Google Analytics");
    }

    /**
     * Synchronized so concurrent first callers share one tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {

            mTracker = GoogleAnalytics.getInstance(this).newTracker(
                    "UA-XXXXXXXX-X");
        }

        return mTracker;
    }

    public void sendTracker(String tag) {

        Tracker tracker = getDefaultTracker();
        tracker.setPage(tag);
        tracker.setScreenName(tag);

        tracker.send(new HitBuilders.ScreenViewBuilder().build());

    }
}
