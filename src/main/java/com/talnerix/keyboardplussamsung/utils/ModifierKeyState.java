package com.talnerix.keyboardplussamsung.utils;

/**
 * The state of a modifier key (shift, control) on a multi-touch screen: pressed, and momentary
 * when another key was pressed while it was held.
 */
public class ModifierKeyState {
    private static final int RELEASED = 0;
    private static final int PRESSED = 1;
    private static final int MOMENTARY = 2;

    private int mState = RELEASED;

    public void onPress() {
        mState = PRESSED;
    }

    public void onOtherKeyPressed() {
        if (mState == PRESSED)
            mState = MOMENTARY;
    }

    public void onRelease() {
        mState = RELEASED;
    }

    public boolean isMomentary() {
        return mState == MOMENTARY;
    }

    public void reset() {
        mState = RELEASED;
    }
}
