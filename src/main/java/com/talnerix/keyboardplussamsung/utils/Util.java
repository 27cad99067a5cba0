package com.talnerix.keyboardplussamsung.utils;

import android.content.Context;

public final class Util {

    // The GCM sender id; GCMIntentService also names its worker thread with it.
    public static final String GCMSenderId = "kplus-gcm-sender";

    // The analytics key handed to FlurryAgent.onStartSession.
    public static final String FLURRY = "kplus-flurry-key";

    private Util() {
    }

    /**
     * Converts density-independent pixels to pixels on this screen.
     */
    public static float pxFromDp(Context context, float dp) {
        return dp * context.getResources().getDisplayMetrics().density;
    }
}
