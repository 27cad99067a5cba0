/*
 * Receives push messages in a background IntentService and handles two kinds of payload: a
 * registration token, or a JSON "message" with a notif_type. A token that differs from the one
 * saved for the current app version goes to the server through NotifAsync. NotifAsync calls
 * putToken when an older token existed and postToken when none did. It saves the new token with
 * the app version only after the server answers status 200. Message type 1 raises
 * KPlusApp.newThemes, and types 2 and 3 post a notification that opens the store page or the
 * themes screen.
 */
package com.talnerix.keyboardplussamsung;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.NotificationCompat;

import com.talnerix.keyboardplussamsung.http.KPlusRestClient;
import com.talnerix.keyboardplussamsung.ui.activities.ThemeActivity;
import com.talnerix.keyboardplussamsung.utils.Log;
import com.talnerix.keyboardplussamsung.utils.Util;

import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class GCMIntentService extends IntentService {

    private static final String TAG = "GCM_INFO";

    NotificationManager mNotificationManager;
    private static final String PROPERTY_APP_VERSION = "appVersion";
    Context mContext;
    public static final String PROPERTY_REG_ID = "registration_id";

    /**
     * IntentService uses this sender id as the name of its worker thread.
     */
    public GCMIntentService() {
        super(Util.GCMSenderId);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        handleMessage(intent);
    }

    /**
     * Expects the intent to carry extras. A registration id takes priority over a message, and any
     * failure while reading the message is only printed.
     */
    private void handleMessage(Intent intent) {
        mContext = this;
        Bundle extras = intent.getExtras();

        if (extras.containsKey(PROPERTY_REG_ID)) {
            String oldToken = getRegistrationId(this);
            // getRegistrationId gives "" when nothing valid is saved, so update is false and the
            // token is posted rather than put. Example: saved "abc" and incoming "xyz" give
            // NotifAsync(true, "abc", "xyz"). An incoming token equal to the saved one does
            // nothing.
            if (!oldToken.equals(extras.getString(PROPERTY_REG_ID))) {
                //update
                new NotifAsync(!oldToken.equals(""), oldToken, extras.getString(PROPERTY_REG_ID)).execute();
            }
        } else if (!extras.isEmpty()) {
            try {
                JSONObject lMessage = new JSONObject(extras.getString("message"));
                Log.d("NOTIF", lMessage.toString());

                // A missing notif_type throws into the catch below. Values other than 1, 2 and 3
                // are ignored.
                int notiftype = lMessage.getInt("notif_type");
                switch (notiftype) {
                    // Type 1 only sets a static flag on KPlusApp and shows no notification.
                    case 1:
                        //new theme
                        KPlusApp.newThemes = true;
                        break;

                    case 2:
                    case 3:
                        sendNotification(lMessage.getString("notif_message"), lMessage.getString("notif_title"), notiftype);
                        break;
                    default:
                        break;
                }

            } catch (Exception e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * A null or empty msg shows nothing. Any type other than 2 or 3 keeps an empty intent as the
     * tap target.
     */
    private void sendNotification(String msg, String title, int type) {
        // Off/on durations in milliseconds: no delay, vibrate 1 ms, pause 0 ms, vibrate 1 ms.
        long[] pattern = {0, 1, 0, 1};
        Intent lNotificationIntent = new Intent();

        boolean isEmpty;
        // A null msg makes equals throw, and the catch returns without notifying.
        try {
            isEmpty = msg.equals("");
        } catch (Exception e) {
            return;
        }

        if (!isEmpty && msg != null) {
            //rate: open the store page
            if (type == 2) {
                // The store link names com.talnerix.keyboardplus through the market: scheme and
                // needs a store app to resolve.
                lNotificationIntent = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talnerix.keyboardplus"));
            }

            //open the themes screen
            if (type == 3) {
                lNotificationIntent = new Intent();
                lNotificationIntent.setClass(this, ThemeActivity.class);
                lNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                lNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                lNotificationIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TASK);
                // Besides being the tap target, the themes screen starts at once. A service has no
                // activity task, so NEW_TASK is required, and CLEAR_TASK together with it clears
                // any existing task first.
                startActivity(lNotificationIntent);
            }

            mNotificationManager = (NotificationManager) this.getSystemService(Context.NOTIFICATION_SERVICE);
            PendingIntent contentIntent = PendingIntent.getActivity(this, 0, lNotificationIntent, 0);
            NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(this).setSmallIcon(R.drawable.ic_launcher).setContentTitle(title).setWhen(System.currentTimeMillis()).setVibrate(pattern).setAutoCancel(true).setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION)).setLights(Color.BLUE, 1000, 1000).setStyle(new NotificationCompat.BigTextStyle().bigText(msg)).setContentText(msg);
            mBuilder.setContentIntent(contentIntent);
            Notification note = mBuilder.build();
            // The default vibration and lights flags are added after build, on top of the pattern
            // and the blue lights set on the builder.
            note.defaults |= Notification.DEFAULT_VIBRATE;
            note.defaults |= Notification.DEFAULT_LIGHTS;
            // A random id keeps each notification from replacing the previous one, unless two
            // draws happen to match.
            mNotificationManager.notify(new Random().nextInt(), note);
        }
    }

    /**
     * Stores the token with the current versionCode so getRegistrationId rejects it after an app
     * update. commit writes synchronously.
     */
    private void storeRegistrationId(Context context, String regId) {
        SharedPreferences prefs = getGcmPreferences();
        int appVersion = getAppVersion(context);
        android.util.Log.i(TAG, "Saving regId on app version " + appVersion);
        SharedPreferences.Editor editor = prefs.edit();
        editor.putString(PROPERTY_REG_ID, regId);
        editor.putInt(PROPERTY_APP_VERSION, appVersion);
        editor.commit();
    }

    /**
     * Returns "" when no token is saved, when the saved text is "null", when the saved version
     * differs from the installed one, or on any exception. Otherwise it returns the saved token.
     */
    private String getRegistrationId(Context context) {
        try {
            final SharedPreferences prefs = getGcmPreferences();
            String registrationId = prefs.getString(PROPERTY_REG_ID, "");
            if (registrationId == null || registrationId.isEmpty() || registrationId.equals("null")) {
                android.util.Log.i(TAG, "Registration not found.");
                return "";
            }
            // A default of MIN_VALUE makes a token saved without a version count as stale, because
            // getAppVersion returns a real versionCode or 1.
            int registeredVersion = prefs.getInt(PROPERTY_APP_VERSION, Integer.MIN_VALUE);
            int currentVersion = getAppVersion(context);
            if (registeredVersion != currentVersion) {
                android.util.Log.i(TAG, "App version changed.");
                return "";
            }
            return registrationId;
        } catch (Exception e) {
            return "";
        }
    }

    private static int getAppVersion(Context context) {
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            return packageInfo.versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        } catch (Exception e) {
            return 1;
        }
    }

    private SharedPreferences getGcmPreferences() {
        return PreferenceManager.getDefaultSharedPreferences(this);
    }

    /**
     * doInBackground makes the REST call off the main thread, and onPostExecute reads the reply on
     * the main thread.
     */
    private class NotifAsync extends AsyncTask<Void, Void, String> {
        private String oldToken;
        private String newToken;
        private boolean update;

        public NotifAsync(boolean update, String oldToken, String newToken) {
            this.update = update;
            this.oldToken = oldToken;
            this.newToken = newToken;
        }

        @Override
        protected String doInBackground(Void... params) {
            // Stays null when the REST call throws, so onPostExecute saves nothing.
            String lResponse = null;
            try {
                KPlusRestClient mRest = KPlusRestClient.getInstance(GCMIntentService.this);
                if (update) {
                    lResponse = mRest.putToken(oldToken, newToken);
                } else {
                    lResponse = mRest.postToken(oldToken, newToken);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }

            return lResponse;
        }

        @Override
        protected void onPostExecute(String response) {
            super.onPostExecute(response);
            if (response != null) {
                try {
                    JSONArray jArray = new JSONArray(response);
                    // Success means a JSON array whose first object has status 200. An empty array
                    // throws and is caught. Without success the token stays unsaved, so the next
                    // message carrying it retries.
                    if (jArray.getJSONObject(0).getInt("status") == 200) {
                        storeRegistrationId(GCMIntentService.this, newToken);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
