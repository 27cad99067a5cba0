package com.talnerix.keyboardplussamsung.keyboards.physical;

import android.text.method.MetaKeyKeyListener;
import android.view.KeyEvent;

/**
 * The Shift, Alt and Sym state of a physical keyboard kept in a long, as the static long-state
 * methods of the platform's MetaKeyKeyListener keep it: a modifier pressed and released alone
 * stays on for the next key, pressed twice it locks, and held while another key is typed it is
 * dropped on its release.
 */
public final class MyMetaKeyKeyListener {

    private MyMetaKeyKeyListener() {
    }

    public static long handleKeyDown(long state, int keyCode, KeyEvent event) {
        return MetaKeyKeyListener.handleKeyDown(state, keyCode, event);
    }

    public static long handleKeyUp(long state, int keyCode, KeyEvent event) {
        return MetaKeyKeyListener.handleKeyUp(state, keyCode, event);
    }

    /**
     * Called after a printing key: drops the modifiers that were on for one key only.
     */
    public static long adjustMetaAfterKeypress(long state) {
        return MetaKeyKeyListener.adjustMetaAfterKeypress(state);
    }

    /**
     * Non-zero when the given meta (KeyEvent.META_SHIFT_ON, META_ALT_ON or META_SYM_ON) is on: 1
     * when on, 2 when locked.
     */
    public static int getMetaState(long state, int meta) {
        return MetaKeyKeyListener.getMetaState(state, meta);
    }
}
