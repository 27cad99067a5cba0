/*
 * Stand-in for the Flurry analytics SDK (no registry serves it): sessions and settings are
 * accepted and kept here, nothing is sent anywhere.
 */
package com.flurry.android;

import android.content.Context;

public final class FlurryAgent {

    private static int sOpenSessions;
    private static boolean sReportLocation = true;
    private static boolean sLogEnabled = true;

    private FlurryAgent() {
    }

    public static synchronized void onStartSession(Context context, String apiKey) {
        sOpenSessions++;
    }

    public static synchronized void onEndSession(Context context) {
        if (sOpenSessions > 0) {
            sOpenSessions--;
        }
    }

    public static void setReportLocation(boolean reportLocation) {
        sReportLocation = reportLocation;
    }

    public static void setLogEnabled(boolean logEnabled) {
        sLogEnabled = logEnabled;
    }
}
