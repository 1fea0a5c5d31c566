// Stand-in for Firebase (core, instance id, cloud messaging): a push host is not rebuilt; only the
// members this app calls, written from the app's own calls.
package com.google.firebase.iid;

import java.util.UUID;

/** getToken returns a random token generated once and kept in memory for the life of the process. */
public class FirebaseInstanceId {

    private static FirebaseInstanceId instance;

    private final String token = UUID.randomUUID().toString();

    private FirebaseInstanceId() {
    }

    public static synchronized FirebaseInstanceId getInstance() {
        if (instance == null) {
            instance = new FirebaseInstanceId();
        }
        return instance;
    }

    public String getToken() {
        return token;
    }
}
