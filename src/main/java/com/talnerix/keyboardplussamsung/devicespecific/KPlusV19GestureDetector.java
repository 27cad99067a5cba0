/*
 * A gesture detector for API 19 and later that turns off quick-scale on the inherited scale
 * detector.
 */
package com.talnerix.keyboardplussamsung.devicespecific;

import android.annotation.TargetApi;
import android.content.Context;

@TargetApi(19)
public class KPlusV19GestureDetector extends KPlusV8GestureDetector {

  public KPlusV19GestureDetector(Context context, KPlusOnGestureListener listener) {
    super(context, listener);
    
    // Relies on the parent constructor having created mScaleGestureDetector. With quick-scale off,
    // a double-tap-and-drag does not start a scale gesture.
    mScaleGestureDetector.setQuickScaleEnabled(false);
    
  }
}
