package com.talnerix.keyboardplussamsung.addons;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

/**
 * Callers must handle a null icon.
 */
public interface IconHolder {
    /**
     * Returns a Drawable for an icon. The icon is allowed to be null.
     * @return a Drawable for an icon, or null, if no icon exists
     */
    @Nullable
    Drawable getIcon();
}
