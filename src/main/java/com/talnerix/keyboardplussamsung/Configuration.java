package com.talnerix.keyboardplussamsung;

import android.content.SharedPreferences;

/**
 * The user's keyboard settings, read from the default SharedPreferences. Listeners added here
 * hear of each change after the settings were read again.
 */
public interface Configuration {

    void addChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener);

    void removeChangedListener(SharedPreferences.OnSharedPreferenceChangeListener listener);

    boolean useVolumeKeyForLeftRight();

    boolean useCameraKeyForBackspaceBackword();

    boolean getUseRepeatingKeys();

    boolean shouldswapPunctuationAndSpace();

    boolean isDoubleSpaceChangesToPeriod();

    boolean getUseFullScreenInputInLandscape();

    boolean getUseFullScreenInputInPortrait();

    String getDomainText();

    boolean useBackword();

    int getMultiTapTimeout();

    int getGestureSwipeRightKeyCode(boolean onSpaceBar, boolean twoFingers);

    int getGestureSwipeLeftKeyCode(boolean onSpaceBar, boolean twoFingers);

    int getGesturePinchKeyCode();

    int getGestureSeparateKeyCode();

    String getInitialKeyboardCondenseState();

    boolean getAutoSpace();
}
