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

    // The manifest's filter lets only the c2dm RECEIVE and REGISTRATION actions through.
    @Override
    public final void onReceive(Context context, Intent intent) {
        Intent service = new Intent(intent);
        service.setClassName(context.getPackageName(), context.getPackageName() + ".GCMIntentService");
        context.startService(service);
    }
}
