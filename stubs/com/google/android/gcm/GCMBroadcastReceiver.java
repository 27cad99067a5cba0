/*
 * Stand-in for the GCM helper library's GCMBroadcastReceiver (com.google.android.gcm), written for
 * this app from its callers: it hands the c2dm RECEIVE and REGISTRATION intents, with their
 * extras, to the app's <package>.GCMIntentService.
 */
package com.google.android.gcm;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class GCMBroadcastReceiver extends BroadcastReceiver {

    private static final String ACTION_RECEIVE = "com.google.android.c2dm.intent.RECEIVE";
    private static final String ACTION_REGISTRATION = "com.google.android.c2dm.intent.REGISTRATION";

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (!ACTION_RECEIVE.equals(action) && !ACTION_REGISTRATION.equals(action)) {
            return;
        }
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        context.startService(service);
    }
}
