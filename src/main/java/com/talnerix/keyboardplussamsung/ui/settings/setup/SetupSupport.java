package com.talnerix.keyboardplussamsung.ui.settings.setup;

import android.content.ComponentName;
import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.talnerix.keyboardplussamsung.KPlusInputMethodService;

/**
 * The setup steps, read from the system's input-method settings.
 */
public final class SetupSupport {

    private SetupSupport() {
    }

    /**
     * True when this input method is among the enabled ones (Settings.Secure.ENABLED_INPUT_METHODS:
     * ids separated by ':', each optionally followed by ';'-separated subtypes).
     */
    public static boolean isThisKeyboardEnabled(Context context) {
        String enabled = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS);
        if (TextUtils.isEmpty(enabled)) return false;
        for (String entry : enabled.split(":")) {
            int subtypes = entry.indexOf(';');
            if (isThisKeyboard(context, subtypes < 0 ? entry : entry.substring(0, subtypes))) {
                return true;
            }
        }
        return false;
    }

    /**
     * True when this input method is the default one (Settings.Secure.DEFAULT_INPUT_METHOD).
     */
    public static boolean isThisKeyboardSetAsDefaultIME(Context context) {
        String defaultId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD);
        return !TextUtils.isEmpty(defaultId) && isThisKeyboard(context, defaultId);
    }

    private static boolean isThisKeyboard(Context context, String imeId) {
        ComponentName name = ComponentName.unflattenFromString(imeId);
        return name != null && name.equals(new ComponentName(context, KPlusInputMethodService.class));
    }
}
