// Stand-in for Firebase (core, instance id, cloud messaging): a push host is not rebuilt; only the
// members this app calls, written from the app's own calls.
package com.google.firebase.messaging;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.IBinder;

/** A service whose onMessageReceived the app overrides; deliver hands it a message directly. */
public class FirebaseMessagingService extends Service {

    public void onMessageReceived(RemoteMessage remoteMessage) {
    }

    /** Hands a message to this service, as a push would; calls onMessageReceived. */
    public void deliver(RemoteMessage remoteMessage) {
        onMessageReceived(remoteMessage);
    }

    /**
     * Delivers a message as the push host does: to the service that the app's manifest declares
     * for com.google.firebase.MESSAGING_EVENT, which is created on the app's context, handed the
     * message and destroyed again.
     */
    public static void deliverToDeclaredService(Context context, RemoteMessage remoteMessage) throws ReflectiveOperationException {
        Intent event = new Intent("com.google.firebase.MESSAGING_EVENT").setPackage(context.getPackageName());
        ResolveInfo declared = context.getPackageManager().resolveService(event, 0);
        if (declared == null) throw new IllegalStateException("no service is declared for " + event.getAction());
        FirebaseMessagingService service = (FirebaseMessagingService) context.getClassLoader()
                .loadClass(declared.serviceInfo.name).getDeclaredConstructor().newInstance();
        service.attachBaseContext(context.getApplicationContext());
        service.onCreate();
        service.deliver(remoteMessage);
        service.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
