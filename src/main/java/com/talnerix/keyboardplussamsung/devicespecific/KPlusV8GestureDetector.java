package com.talnerix.keyboardplussamsung.devicespecific;

import android.annotation.TargetApi;
import android.content.Context;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;

/**
 * A GestureDetector that also follows two-finger scale gestures: one that shrank is reported as
 * a pinch, one that grew as a separate.
 */
@TargetApi(8)
public class KPlusV8GestureDetector extends GestureDetector {
    // How far the fingers' span must change, as a factor, to count as a gesture.
    private static final float MIN_SCALE_CHANGE = 0.15f;

    protected final ScaleGestureDetector mScaleGestureDetector;
    private final KPlusOnGestureListener mListener;
    private float mScaleFactor = 1.0f;

    public KPlusV8GestureDetector(Context context, KPlusOnGestureListener listener) {
        super(context, listener, null, true);
        mListener = listener;
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector detector) {
                mScaleFactor = 1.0f;
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                mScaleFactor *= detector.getScaleFactor();
                return true;
            }

            @Override
            public void onScaleEnd(ScaleGestureDetector detector) {
                if (mScaleFactor < 1.0f - MIN_SCALE_CHANGE) {
                    mListener.onPinch(mScaleFactor);
                } else if (mScaleFactor > 1.0f + MIN_SCALE_CHANGE) {
                    mListener.onSeparate(mScaleFactor);
                }
            }
        });
    }

    @Override
    public boolean onTouchEvent(MotionEvent ev) {
        boolean scaling = mScaleGestureDetector.onTouchEvent(ev) && mScaleGestureDetector.isInProgress();
        return super.onTouchEvent(ev) || scaling;
    }
}
