package com.talnerix.keyboardplussamsung.keyboards.views;

import com.talnerix.keyboardplussamsung.keyboards.Keyboard;

/**
 * What the keyboard view reports to the input method service: key presses, text and gestures.
 */
public interface OnKeyboardActionListener {

    /**
     * A key was typed. multiTapIndex is the index into the key's codes that primaryCode came from
     * (-1 when not from a key), nearByKeyCodes the codes of the touched key, fromUI true when it came from a touch
     * on the view.
     */
    void onKey(int primaryCode, Keyboard.Key key, int multiTapIndex, int[] nearByKeyCodes, boolean fromUI);

    void onText(CharSequence text);

    /**
     * A key went down; called before onKey.
     */
    void onPress(int primaryCode);

    /**
     * A key went up; called after onKey.
     */
    void onRelease(int primaryCode);

    void onSwipeRight(boolean onSpaceBar, boolean twoFingersGesture);

    void onSwipeLeft(boolean onSpaceBar, boolean twoFingersGesture);

    void onSwipeDown(boolean onSpaceBar);

    void onSwipeUp(boolean onSpaceBar);

    void onPinch();

    void onSeparate();

    /**
     * A multi-tap key was pressed again in time: the next onKey replaces the last character.
     */
    void onMultiTapStarted();

    void onMultiTapEndeded();

    void onCancel();
}
