/*
 * Turns an alarm broadcast into a status-bar notification that shows the "message" and "Ticker"
 * extras and opens SplashActivity. It chooses a builder setup by API level: below Jelly Bean there
 * is no large icon, and the two later branches build the same notification. Each branch posts
 * under id 0, so a new alarm replaces the notification still showing.
 */
package com.valrolia.Utils;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.app.TaskStackBuilder;

import com.valrolia.mirubee.R;
import com.valrolia.mirubee.SplashActivity;

//class for receive alarm for push notification
public class AlarmReceiver extends BroadcastReceiver {
  @Override
  public void onReceive(Context context, Intent intent) {
    // getStringExtra returns null when the sender left an extra out.
    String mTicker = intent.getStringExtra("Ticker");
      String mMessage = intent.getStringExtra("message");
      Intent notify_intent = new Intent(context, SplashActivity.class);
      // Building the intent through a TaskStackBuilder with SplashActivity's parent stack means
      // Back from the splash screen follows the declared parent chain instead of leaving the app.
      TaskStackBuilder mStackBuilder = TaskStackBuilder.create(context);
      mStackBuilder.addParentStack(SplashActivity.class);
      mStackBuilder.addNextIntent(notify_intent);
      // Request code 0 with FLAG_UPDATE_CURRENT reuses one pending intent and refreshes its extras
      // on each alarm, rather than creating a new one.
      PendingIntent pending_intent = mStackBuilder.getPendingIntent(0,PendingIntent.FLAG_UPDATE_CURRENT);
    // Devices older than Jelly Bean get the notification without the large icon.
    if(Build.VERSION.SDK_INT<Build.VERSION_CODES.JELLY_BEAN) {
        Notification n = new NotificationCompat.Builder(context)
                .setContentTitle("Mirubee")
                .setContentText(mMessage)
                .setTicker(mTicker)
                .setSmallIcon(R.drawable.logo)
                .setDefaults(Notification.DEFAULT_SOUND)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pending_intent)
                .build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, n);
    }
      else if( Build.VERSION.SDK_INT<Build.VERSION_CODES.LOLLIPOP){
        Notification n = new NotificationCompat.Builder(context)
                .setContentTitle("Mirubee")
                .setContentText(mMessage)
                .setTicker(mTicker)
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pending_intent)
                .build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0,n);
    }
      else{
        Notification n = new NotificationCompat.Builder(context)
                .setContentTitle("Mirubee")
                .setContentText(mMessage)
                .setTicker(mTicker)
                .setSmallIcon(R.drawable.logo)
                .setLargeIcon(BitmapFactory.decodeResource(context.getResources(), R.drawable.logo))
                .setDefaults(Notification.DEFAULT_SOUND)
                .setPriority(Notification.PRIORITY_MAX)
                .setContentIntent(pending_intent)
                .build();
        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        notificationManager.notify(0, n);

    }
  }
}
