package com.talnerix.keyboardplussamsung.theme;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.support.annotation.Nullable;

import com.talnerix.keyboardplussamsung.addons.AddOnImpl;
import com.talnerix.keyboardplussamsung.addons.ScreenshotHolder;

/**
 * A keyboard skin, declared in this app's res/xml/keyboard_themes.xml or in another package's XML
 * of the same format (see KeyboardThemeFactory). Every resource id here belongs to the package
 * context: load it through getPackageContext().
 */
public class KeyboardTheme extends AddOnImpl implements ScreenshotHolder {

    private final int mThemeResId;
    private final int mPopupThemeResId;
    private final int mFontNameResId;
    private final int mFontAssetsResId;
    private final boolean mShowHint;
    private final int mScreenshotIconResId;
    private final int[] mScreenshotResIds;

    // label colours, read from the theme's style by KeyboardThemeFactory when the theme is applied
    private int mKeyTextColor;
    private int mHintTextColor;

    KeyboardTheme(Context packageContext, String id, String name, String description, int sortIndex,
                  int themeResId, int popupThemeResId, int fontNameResId, int fontAssetsResId,
                  boolean showHint, int screenshotIconResId, int[] screenshotResIds) {
        super(packageContext, id, name, description, sortIndex);
        mThemeResId = themeResId;
        mPopupThemeResId = popupThemeResId;
        mFontNameResId = fontNameResId;
        mFontAssetsResId = fontAssetsResId;
        mShowHint = showHint;
        mScreenshotIconResId = screenshotIconResId;
        mScreenshotResIds = screenshotResIds;
    }

    /** The style of the keyboard view (key drawables, label colours, font). */
    public int getThemeResId() {
        return mThemeResId;
    }

    /** The style of the popups (quick settings, emoji) and the font. */
    public int getPopupThemeResId() {
        return mPopupThemeResId;
    }

    /** A string in the package context: the font's display name; INVALID_RES_ID when none. */
    public int getFontNameResId() {
        return mFontNameResId;
    }

    /** A string in the package context: the asset path of the theme's font. */
    public int getFontAssetsRestId() {
        return mFontAssetsResId;
    }

    public int getKeyTextColor() {
        return mKeyTextColor;
    }

    public int getHintTextColor() {
        return mHintTextColor;
    }

    void setKeyTextColor(int keyTextColor) {
        mKeyTextColor = keyTextColor;
    }

    void setHintTextColor(int hintTextColor) {
        mHintTextColor = hintTextColor;
    }

    @Override
    public boolean getShowHint() {
        return mShowHint;
    }

    @Nullable
    private Drawable getDrawable(int resId) {
        if (resId == INVALID_RES_ID) return null;
        return getPackageContext().getResources().getDrawable(resId);
    }

    @Nullable
    @Override
    public Drawable getScreenshotIcon() {
        return getDrawable(mScreenshotIconResId);
    }

    @Nullable
    @Override
    public Drawable getScreenshot1() {
        return getDrawable(mScreenshotResIds[0]);
    }

    @Nullable
    @Override
    public Drawable getScreenshot2() {
        return getDrawable(mScreenshotResIds[1]);
    }

    @Nullable
    @Override
    public Drawable getScreenshot3() {
        return getDrawable(mScreenshotResIds[2]);
    }

    @Nullable
    @Override
    public Drawable getScreenshot4() {
        return getDrawable(mScreenshotResIds[3]);
    }

    @Nullable
    @Override
    public Drawable getScreenshot5() {
        return getDrawable(mScreenshotResIds[4]);
    }

    @Override
    public boolean hasScreenshotIcon() {
        return mScreenshotIconResId != INVALID_RES_ID;
    }

    @Override
    public boolean hasScreenshot1() {
        return mScreenshotResIds[0] != INVALID_RES_ID;
    }

    @Override
    public boolean hasScreenshot2() {
        return mScreenshotResIds[1] != INVALID_RES_ID;
    }

    @Override
    public boolean hasScreenshot3() {
        return mScreenshotResIds[2] != INVALID_RES_ID;
    }

    @Override
    public boolean hasScreenshot4() {
        return mScreenshotResIds[3] != INVALID_RES_ID;
    }

    @Override
    public boolean hasScreenshot5() {
        return mScreenshotResIds[4] != INVALID_RES_ID;
    }
}
