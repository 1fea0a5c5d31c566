// Stand-in for Firebase (core, instance id, cloud messaging): a push host is not rebuilt; only the
// members this app calls, written from the app's own calls.
package com.google.firebase;

import android.content.Context;

/** Initialisation only records that it happened; there is nothing to connect to. */
public class FirebaseApp {

    private static FirebaseApp instance;

    private FirebaseApp() {
    }

    public static synchronized FirebaseApp initializeApp(Context context) {
        if (instance == null) {
            instance = new FirebaseApp();
        }
        return instance;
    }
}
