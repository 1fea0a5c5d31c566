// Stand-in for Firebase (core, instance id, cloud messaging): a push host is not rebuilt; only the
// members this app calls, written from the app's own calls.
package com.google.firebase.messaging;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * A received message, built directly by whoever delivers it. When both title and body are null
 * the message has no notification payload and getNotification returns null.
 */
public class RemoteMessage {

    private final String from;
    private final Notification notification;
    private final Map<String, String> data;

    public RemoteMessage(String from, String title, String body, Map<String, String> data) {
        this.from = from;
        this.notification = (title == null && body == null) ? null : new Notification(title, body);
        this.data = data == null
                ? Collections.<String, String>emptyMap()
                : Collections.unmodifiableMap(new HashMap<String, String>(data));
    }

    public String getFrom() {
        return from;
    }

    public Notification getNotification() {
        return notification;
    }

    /** The data payload given to the constructor (never null). */
    public Map<String, String> getData() {
        return data;
    }

    /** The notification payload: a title and a body. */
    public static class Notification {

        private final String title;
        private final String body;

        Notification(String title, String body) {
            this.title = title;
            this.body = body;
        }

        public String getTitle() {
            return title;
        }

        public String getBody() {
            return body;
        }
    }
}
