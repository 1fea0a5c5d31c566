// Stand-in for Firebase (core, instance id, cloud messaging): a push host is not rebuilt; only the
// members this app calls, written from the app's own calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/** A service whose onMessageReceived the app overrides; deliver hands it a message directly. */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Hands a message to this service, as a push would; calls onMessageReceived. */
    public void deliver(RemoteMessage remoteMessage) {
        onMessageReceived(remoteMessage);
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
