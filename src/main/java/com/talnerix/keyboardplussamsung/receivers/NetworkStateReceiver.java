/*
 * Posts a one-time "rate Keyboard Plus" notification when a connection is reported as connected,
 * but only while the "show_notif" preference is true. NotificationReceiver sets that flag when its
 * alarm fires offline, and this receiver clears it after posting, so a deferred prompt appears
 * once for each time the flag is set. Tapping the notification opens ThemeActivity with the
 * "notification_received" extra.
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
import android.net.NetworkInfo;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.ui.activities.ThemeActivity;

import java.util.Random;

public class NetworkStateReceiver extends BroadcastReceiver {

    private NotificationManager mNotificationManager;

    @Override
    public void onReceive(Context context, Intent intent) {

        // Without extras there is no network info to read, so the broadcast is ignored.
        if (intent.getExtras() == null)
            return;

        NetworkInfo ni = (NetworkInfo) intent.getExtras().get(ConnectivityManager.EXTRA_NETWORK_INFO);
        // Only the CONNECTED state acts; connecting, disconnected or missing info does nothing.
        if (ni != null && ni.getState() == NetworkInfo.State.CONNECTED) {

            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(context);
            // The default is false, so nothing is shown unless the flag was set earlier.
            boolean showNotif = prefs.getBoolean("show_notif", false);

            if (showNotif) {

                sendNotification(context, "Please rate Keyboard Plus", context.getString(R.string.app_name));

                // Clearing the flag stops later connectivity broadcasts from posting the prompt
                // again.
                SharedPreferences.Editor editor = prefs.edit();
                editor.putBoolean("show_notif", false);
                editor.commit();

            }

        }

    }

    private void sendNotification(Context context, String msg, String title) {

        Intent newsIntent = new Intent();
        newsIntent.setClass(context, ThemeActivity.class);
        // NEW_TASK lets a receiver context start an activity, and CLEAR_TASK with it empties any
        // existing task, so ThemeActivity opens on a fresh stack.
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
        note.defaults |= Notification.DEFAULT_VIBRATE;
        note.defaults |= Notification.DEFAULT_LIGHTS;
        // A random id makes each post a separate notification rather than an update of an earlier
        // one, unless two ids happen to match.
        mNotificationManager.notify(new Random().nextInt(), note);
    }

}
