/*
 * Stand-in for the Crashlytics crash-reporting SDK (no registry serves it): start() is accepted,
 * no crash report is collected or sent.
 */
package com.crashlytics.android;

import android.content.Context;

public final class Crashlytics {

    private Crashlytics() {
    }

    public static void start(Context context) {
        // no crash reporting here: crashes take the platform's usual path
    }
}
