/*
 * Keeps a snapshot of the keyboard settings in fields, filled by load from the default
 * SharedPreferences at construction and filled again on each call to onSharedPreferenceChanged.
 * Each value is looked up under a key string resource and falls back to a default resource, so the
 * getters only return cached fields and never touch the preferences. After a refill the same
 * change is passed to each listener added through addChangedListener, so those listeners already
 * see the new values. Numeric settings are stored as strings and parsed on each load.
 */
package com.talnerix.keyboardplussamsung;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.preference.PreferenceManager;

import com.talnerix.keyboardplussamsung.utils.Log;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Reads the settings from the default SharedPreferences, each under its key from res/values with
 * its default from res/values. A change reads them all again and is then passed to the listeners.
 */
public class ConfigurationImpl implements Configuration, SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "KPlus_Config";

    private final Context mContext;
    /**
     * Copy-on-write, so the loop in onSharedPreferenceChanged walks a snapshot; a listener that
     * adds or removes listeners during its callback does not disturb the loop, and the change
     * reaches the listeners present when the loop began.
     */
    private final CopyOnWriteArrayList<SharedPreferences.OnSharedPreferenceChangeListener> mListeners =
            new CopyOnWriteArrayList<SharedPreferences.OnSharedPreferenceChangeListener>();

    private boolean mUseVolumeKeyForLeftRight;
    private boolean mUseCameraKeyForBackspaceBackword;
    private boolean mUseRepeatingKeys;
    private boolean mSwapPunctuationAndSpace;
    private boolean mDoubleSpaceChangesToPeriod;
    private boolean mUseFullScreenInputInLandscape;
    private boolean mUseFullScreenInputInPortrait;
    private String mDomainText;
    private boolean mUseBackword;
    private int mMultiTapTimeout;
    private int mSwipeRightKeyCode, mSwipeRightSpaceBarKeyCode, mSwipeRightTwoFingersKeyCode;
    private int mSwipeLeftKeyCode, mSwipeLeftSpaceBarKeyCode, mSwipeLeftTwoFingersKeyCode;
    private int mPinchKeyCode;
    private int mSeparateKeyCode;
    private String mInitialKeyboardCondenseState;
    private boolean mAutoSpace;

    public ConfigurationImpl(Context context) {
        // Must be set before load, because every helper resolves its key and default through
        // mContext.getResources().
        mContext = context;
        load(PreferenceManager.getDefaultSharedPreferences(context));
    }

    /**
     * Overwrites the cached fields one by one; if a value fails to parse, the exception stops the
     * pass there, so earlier fields hold new values and later ones keep the old.
     */
    private void load(SharedPreferences sp) {
        mUseVolumeKeyForLeftRight = getBoolean(sp, R.string.settings_key_use_volume_key_for_left_right, R.bool.settings_default_use_volume_key_for_left_right);
        mUseCameraKeyForBackspaceBackword = getBoolean(sp, R.string.settings_key_use_camera_key_for_backspace_backword, R.bool.settings_default_use_camera_key_for_backspace_backword);
        mUseRepeatingKeys = getBoolean(sp, R.string.settings_key_use_repeating_keys, R.bool.settings_default_use_repeating_keys);
        mSwapPunctuationAndSpace = getBoolean(sp, R.string.settings_key_swap_punctuation_and_space, R.bool.settings_default_swap_punctuation_and_space);
        mDoubleSpaceChangesToPeriod = getBoolean(sp, R.string.settings_key_double_space_changes_to_period, R.bool.settings_default_double_space_changes_to_period);
        mUseFullScreenInputInLandscape = getBoolean(sp, R.string.settings_key_landscape_fullscreen, R.bool.settings_default_landscape_fullscreen);
        mUseFullScreenInputInPortrait = getBoolean(sp, R.string.settings_key_portrait_fullscreen, R.bool.settings_default_portrait_fullscreen);
        mDomainText = getString(sp, R.string.settings_key_default_domain_text, R.string.settings_default_domain_text);
        mUseBackword = getBoolean(sp, R.string.settings_key_use_backword, R.bool.settings_default_use_backword);
        mMultiTapTimeout = getInt(sp, R.string.settings_key_multitap_timeout, R.string.settings_default_multitap_timeout);
        // All six swipe actions share one default resource and differ only by key.
        mSwipeRightKeyCode = getInt(sp, R.string.settings_key_swipe_right_action, R.string.settings_default_swipe_action);
        mSwipeRightSpaceBarKeyCode = getInt(sp, R.string.settings_key_swipe_right_space_bar_action, R.string.settings_default_swipe_action);
        mSwipeRightTwoFingersKeyCode = getInt(sp, R.string.settings_key_swipe_right_two_fingers_action, R.string.settings_default_swipe_action);
        mSwipeLeftKeyCode = getInt(sp, R.string.settings_key_swipe_left_action, R.string.settings_default_swipe_action);
        mSwipeLeftSpaceBarKeyCode = getInt(sp, R.string.settings_key_swipe_left_space_bar_action, R.string.settings_default_swipe_action);
        mSwipeLeftTwoFingersKeyCode = getInt(sp, R.string.settings_key_swipe_left_two_fingers_action, R.string.settings_default_swipe_action);
        mPinchKeyCode = getInt(sp, R.string.settings_key_pinch_gesture_action, R.string.settings_default_pinch_gesture_action);
        mSeparateKeyCode = getInt(sp, R.string.settings_key_separate_gesture_action, R.string.settings_default_separate_gesture_action);
        mInitialKeyboardCondenseState = getString(sp, R.string.settings_key_default_split_state, R.string.settings_default_split_state);
        mAutoSpace = getBoolean(sp, R.string.settings_key_auto_space, R.bool.settings_default_auto_space);
    }

    /**
     * Key and default are resolved from resources on every call; the default applies only when the
     * key is absent from the preferences.
     */
    private boolean getBoolean(SharedPreferences sp, int keyRes, int defaultRes) {
        Resources res = mContext.getResources();
        return sp.getBoolean(res.getString(keyRes), res.getBoolean(defaultRes));
    }

    private String getString(SharedPreferences sp, int keyRes, int defaultRes) {
        Resources res = mContext.getResources();
        return sp.getString(res.getString(keyRes), res.getString(defaultRes));
    }

    // Numbers are kept as strings, as list settings store them.
    private int getInt(SharedPreferences sp, int keyRes, int defaultRes) {
        // A stored value that is not an integer string, such as an empty string, makes parseInt
        // throw NumberFormatException, which load does not catch.
        return Integer.parseInt(getString(sp, keyRes, defaultRes));
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        Log.d(TAG, "Setting " + key + " changed, reading the settings again.");
        // Everything is read again whatever the key, and before the listeners run, so their calls
        // to the getters return the updated values; the key is only logged and passed on.
        load(sharedPreferences);
        for (SharedPreferences.OnSharedPreferenceChangeListener listener : mListeners) {
            listener.onSharedPreferenceChanged(sharedPreferences, key);
        }
    }

    @Override
    public void addChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // A listener already in the list (by equals) is not added again, so it hears each change
        // once even if added twice.
        mListeners.addIfAbsent(listener);
    }

    @Override
    public void removeChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener) {
        // Removing a listener that was never added changes nothing.
        mListeners.remove(listener);
    }

    @Override
    public boolean useVolumeKeyForLeftRight() {
        return mUseVolumeKeyForLeftRight;
    }

    @Override
    public boolean useCameraKeyForBackspaceBackword() {
        return mUseCameraKeyForBackspaceBackword;
    }

    @Override
    public boolean getUseRepeatingKeys() {
        return mUseRepeatingKeys;
    }

    @Override
    public boolean shouldswapPunctuationAndSpace() {
        return mSwapPunctuationAndSpace;
    }

    @Override
    public boolean isDoubleSpaceChangesToPeriod() {
        return mDoubleSpaceChangesToPeriod;
    }

    @Override
    public boolean getUseFullScreenInputInLandscape() {
        return mUseFullScreenInputInLandscape;
    }

    @Override
    public boolean getUseFullScreenInputInPortrait() {
        return mUseFullScreenInputInPortrait;
    }

    @Override
    public String getDomainText() {
        return mDomainText;
    }

    @Override
    public boolean useBackword() {
        return mUseBackword;
    }

    @Override
    public int getMultiTapTimeout() {
        return mMultiTapTimeout;
    }

    @Override
    public int getGestureSwipeRightKeyCode(boolean onSpaceBar, boolean twoFingers) {
        // Two fingers win over the space-bar flag: onSpaceBar=true with twoFingers=true returns
        // the two-finger code; only a one-finger swipe tells the space bar from the other keys.
        if (twoFingers) return mSwipeRightTwoFingersKeyCode;
        return onSpaceBar ? mSwipeRightSpaceBarKeyCode : mSwipeRightKeyCode;
    }

    @Override
    public int getGestureSwipeLeftKeyCode(boolean onSpaceBar, boolean twoFingers) {
        // Same order of checks as the right swipe.
        if (twoFingers) return mSwipeLeftTwoFingersKeyCode;
        return onSpaceBar ? mSwipeLeftSpaceBarKeyCode : mSwipeLeftKeyCode;
    }

    @Override
    public int getGesturePinchKeyCode() {
        return mPinchKeyCode;
    }

    @Override
    public int getGestureSeparateKeyCode() {
        return mSeparateKeyCode;
    }

    @Override
    public String getInitialKeyboardCondenseState() {
        return mInitialKeyboardCondenseState;
    }

    @Override
    public boolean getAutoSpace() {
        return mAutoSpace;
    }
}
