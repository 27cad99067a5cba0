package com.talnerix.keyboardplussamsung.devicespecific;

import android.content.Context;
import android.view.GestureDetector;

/**
 * What differs between API levels; FrankenRobot builds the implementation that
 * R.array.frankenrobot_interfaces_mapping names.
 */
public interface DeviceSpecific {

    int getApiLevel();

    GestureDetector createGestureDetector(Context appContext, KPlusOnGestureListener listener);

    MultiTouchSupportLevel getMultiTouchSupportLevel(Context appContext);
}
