package com.talnerix.keyboardplussamsung.utils;

import android.os.Build;
import android.view.KeyCharacterMap;
import android.view.KeyEvent;

public final class Workarounds {

    private static final String TAG = "KPlus_Workarounds";

    private static Boolean msAltSpaceNotPossible;

    private Workarounds() {
    }

    public static int getApiLevel() {
        return Build.VERSION.SDK_INT;
    }

    /**
     * True when the device's built-in keyboard gives Alt+Space a character of its own, so the
     * combination can not switch the language.
     */
    public static boolean isAltSpaceLangSwitchNotPossible() {
        if (msAltSpaceNotPossible == null) {
            boolean notPossible;
            try {
                KeyCharacterMap map = KeyCharacterMap.load(KeyCharacterMap.BUILT_IN_KEYBOARD);
                int c = map.get(KeyEvent.KEYCODE_SPACE, KeyEvent.META_ALT_ON);
                notPossible = c != 0 && c != ' ';
            } catch (KeyCharacterMap.UnavailableException e) {
                // no built-in keyboard
                notPossible = false;
            }
            Log.d(TAG, "Alt+Space language switch not possible: " + notPossible);
            msAltSpaceNotPossible = notPossible;
        }
        return msAltSpaceNotPossible;
    }
}
