/*
 * Settings for API 19 and up: reports the running SDK level, builds the gesture detector and
 * grades multi-touch from the features the package manager declares.
 */
package com.talnerix.keyboardplussamsung.devicespecific;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Build;
import android.view.GestureDetector;

@TargetApi(19)
public class DeviceSpecificV19 implements DeviceSpecific {

    @Override
    public int getApiLevel() {
        // The device's actual level, which can be above 19.
        return Build.VERSION.SDK_INT;
    }

    @Override
    public GestureDetector createGestureDetector(Context appContext, KPlusOnGestureListener listener) {
        return new KPlusV19GestureDetector(appContext, listener);
    }

    @Override
    public MultiTouchSupportLevel getMultiTouchSupportLevel(Context appContext) {
        PackageManager pm = appContext.getPackageManager();
        // Distinct is tested first because distinct multi-touch is a superset of basic
        // multi-touch; in the other order Distinct would never be returned.
        if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH_DISTINCT))
            return MultiTouchSupportLevel.Distinct;
        if (pm.hasSystemFeature(PackageManager.FEATURE_TOUCHSCREEN_MULTITOUCH))
            return MultiTouchSupportLevel.Basic;
        return MultiTouchSupportLevel.None;
    }
}
