package com.talnerix.keyboardplussamsung.addons;

import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

/**
 * Screenshots use five fixed slots, numbered 1 to 5, plus a separate icon. Each slot pairs a
 * getter with a has-check, and the getters may return null. Use the has-check to test whether an
 * image exists without loading the Drawable.
 */
public interface ScreenshotHolder {

    public boolean getShowHint();

    /**
     * Returns a Drawable for an icon for the add-on. The icon is allowed to be null.
     * @return a Drawable for an icon, or null, if no icon exists
     */
    @Nullable
    Drawable getScreenshotIcon();

    /**
     * Returns a Drawable for a screenshot for the add-on. The screenshot is allowed to be null.
     * @return a Drawable for a screenshot, or null, if no screenshot exists.
     */
    @Nullable
    Drawable getScreenshot1();

    /**
     * Returns a Drawable for a screenshot for the add-on. The screenshot is allowed to be null.
     * @return a Drawable for a screenshot, or null, if no screenshot exists.
     */
    @Nullable
    Drawable getScreenshot2();

    /**
     * Returns a Drawable for a screenshot for the add-on. The screenshot is allowed to be null.
     * @return a Drawable for a screenshot, or null, if no screenshot exists.
     */
    @Nullable
    Drawable getScreenshot3();

    /**
     * Returns a Drawable for a screenshot for the add-on. The screenshot is allowed to be null.
     * @return a Drawable for a screenshot, or null, if no screenshot exists.
     */
    @Nullable
    Drawable getScreenshot4();

    /**
     * Returns a Drawable for a screenshot for the add-on. The screenshot is allowed to be null.
     * @return a Drawable for a screenshot, or null, if no screenshot exists.
     */
    @Nullable
    Drawable getScreenshot5();

    /**
     * @return whether a Drawable for an icon exists.
     */
    boolean hasScreenshotIcon();

    /**
     * @return whether a Drawable for the first screenshot exists.
     */
    boolean hasScreenshot1();

    /**
     * @return whether a Drawable for the second screenshot exists.
     */
    boolean hasScreenshot2();

    /**
     * @return whether a Drawable for the third screenshot exists.
     */
    boolean hasScreenshot3();

    /**
     * @return whether a Drawable for the fourth screenshot exists.
     */
    boolean hasScreenshot4();

    /**
     * @return whether a Drawable for the fifth screenshot exists.
     */
    boolean hasScreenshot5();
}
