/*
 * Handles a custom alarm action by prompting the user to rate the app. If a network is connected
 * or connecting, the notification is posted at once; otherwise the "show_notif" preference is set
 * to true so NetworkStateReceiver posts it when a connection later appears. The notification built
 * here matches NetworkStateReceiver's and opens ThemeActivity on tap.
 */
package com.talnerix.keyboardplussamsung.receivers;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.ui.activities.ThemeActivity;

import java.util.Random;

public class NotificationReceiver extends BroadcastReceiver {

    private NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Broadcasts with any other action are ignored.
        if (intent.getAction().equals("com.example.alarm.main.ACTION")) {

            if (isOnline(context)) {

                sendNotification(context, "Please rate Keyboard Plus", context.getString(R.string.app_name));

            } else {

                // Offline, the prompt is deferred rather than dropped; commit writes
                // synchronously, so the flag is stored before the receiver returns.
                SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);

                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("show_notif", true);
                editor.commit();

            }

        }

    }

    private void sendNotification(Context context, String msg, String title) {

        Intent newsIntent = new Intent();
        newsIntent.setClass(context, ThemeActivity.class);
        // As in NetworkStateReceiver, NEW_TASK lets a receiver start the activity and CLEAR_TASK
        // opens it on an emptied task.
        newsIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        newsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        newsIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
        newsIntent.putExtra("notification_received", true);

        mNotificationManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);

        PendingIntent contentIntent = PendingIntent.getActivity(context, 0, newsIntent, 0);

        NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context)
                .setSmallIcon(R.drawable.ic_launcher)
                .setContentTitle(title)
                .setWhen(System.currentTimeMillis())
                .setVibrate(new long[]{0, 1, 0, 1})
                .setAutoCancel(true)
                .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                .setLights(Color.BLUE, 1000, 1000)
                .setContentText(msg);

        mBuilder.setContentIntent(contentIntent);
        Notification note = mBuilder.build();
        // Adds the system default vibration and lights flags to the notification after it is
        // built.
        note.defaults |= Notification.DEFAULT_VIBRATE;
        note.defaults |= Notification.DEFAULT_LIGHTS;
        // The random id keeps each prompt a separate notification instead of replacing an earlier
        // one.
        mNotificationManager.notify(new Random().nextInt(), note);

    }

    private boolean isOnline(Context context) {

        // Starting at false means any failure in the block below reports the device as offline.
        boolean connectedOrConnecting = false;

        try {

            ConnectivityManager connMgr = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
            // getActiveNetworkInfo returns null when there is no active network; the exception
            // from calling on it is caught and false is returned. Here connecting already counts
            // as online, while NetworkStateReceiver waits for CONNECTED.
            connectedOrConnecting = connMgr.getActiveNetworkInfo().isConnectedOrConnecting();

        } catch (Exception e) {
        }

        return connectedOrConnecting;

    }

}
