/*
 * Stand-in for the Flurry analytics SDK (no registry serves it): sessions and settings are
 * accepted, nothing is recorded or sent anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private FlurryAgent() {
    }

    public static void onStartSession(Context context, String apiKey) {
        // no analytics here: nothing to send
    }

    public static void onEndSession(Context context) {
        // no analytics here: nothing to send
    }

    public static void setReportLocation(boolean reportLocation) {
        // no location is ever reported
    }

    public static void setLogEnabled(boolean logEnabled) {
        // the stand-in logs nothing
    }
}
