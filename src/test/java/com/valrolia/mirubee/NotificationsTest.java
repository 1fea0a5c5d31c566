/*
 * Checks the notifications the app posts for a push message and for an alarm broadcast. Each test
 * delivers one or two inputs. Then posted() requires exactly one notification in the shadow
 * NotificationManager, and assertions read that notification's text, title, ticker or tap target.
 */
package com.valrolia.mirubee;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.valrolia.Utils.AlarmReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class NotificationsTest {

    private final Application app = RuntimeEnvironment.getApplication();

    @Test
    public void pushMessagePostsItsBodyOpeningSplash() throws Exception {
        // The title passed here is not what the notification shows. The test expects the app name
        // as title and only the body as content text.
        FirebaseMessagingService.deliverToDeclaredService(app,
                new RemoteMessage("sender", "Title", "Your meter is offline", null));

        Notification n = posted();
        assertEquals("Your meter is offline", shadowOf(n).getContentText().toString());
        assertEquals(app.getString(R.string.app_name), shadowOf(n).getContentTitle().toString());
        assertOpensSplash(n);
    }

    @Test
    public void pushMessagesShareOneChannel() throws Exception {
        FirebaseMessagingService.deliverToDeclaredService(app, new RemoteMessage("sender", "Title", "Your meter is offline", null));
        FirebaseMessagingService.deliverToDeclaredService(app, new RemoteMessage("sender", "Title", "Your meter is back online", null));

        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Two messages must leave one channel. Because posted() demands a single notification, the
        // second body replaces the first instead of adding a second notification.
        assertEquals(1, nm.getNotificationChannels().size());
        assertEquals("Your meter is back online", shadowOf(posted()).getContentText().toString());
    }

    @Test
    public void alarmBroadcastPostsTickerAndMessageOpeningSplash() {
        // The "Ticker" extra is expected as the notification's ticker text, and "message" as its
        // content text.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class)
                .putExtra("Ticker", "Power alert").putExtra("message", "Consumption above 4.6 kW"));
        // The receiver's work has to run before posted() counts the notifications.
        AppRun.idle(100);

        Notification n = posted();
        assertEquals("Consumption above 4.6 kW", shadowOf(n).getContentText().toString());
        assertEquals("Power alert", n.tickerText.toString());
        assertOpensSplash(n);
    }

    private Notification posted() {
        NotificationManager nm = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        // Requiring exactly one notification makes every test fail on a duplicate as well as on
        // none.
        assertEquals(1, shadowOf(nm).getAllNotifications().size());
        return shadowOf(nm).getAllNotifications().get(0);
    }

    private static void assertOpensSplash(Notification n) {
        // The content intent is a PendingIntent, so its target is read from the Intent the shadow
        // saved for it.
        Intent opens = shadowOf(n.contentIntent).getSavedIntent();
        assertEquals(SplashActivity.class.getName(), opens.getComponent().getClassName());
    }
}
