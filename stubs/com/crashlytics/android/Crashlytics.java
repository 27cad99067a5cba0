/*
 * Stand-in for the Crashlytics crash-reporting SDK (no registry serves it): start() is accepted,
 * no crash report is collected or sent.
 */
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {

    private static boolean sStarted;

    private Crashlytics() {
    }

    public static synchronized void start(Context context) {
        sStarted = true;
    }
}
