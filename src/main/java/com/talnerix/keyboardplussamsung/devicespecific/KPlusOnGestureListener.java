/*
 * Extends the platform gesture callbacks with pinch and separate events that carry a scale factor.
 */
package com.talnerix.keyboardplussamsung.devicespecific;

import android.view.GestureDetector;

public interface KPlusOnGestureListener extends GestureDetector.OnGestureListener {
	boolean onPinch(float scaleFactor);
	boolean onSeparate(float scaleFactor);
  
}
