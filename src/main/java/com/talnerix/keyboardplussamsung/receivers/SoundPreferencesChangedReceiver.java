/*
 * Built once with its listener and registered with the filter from createFilterToRegisterOn. It
 * then forwards every ringer-mode broadcast to that listener.
 */
package com.talnerix.keyboardplussamsung.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;

/**
 * Tells the listener when the ringer mode changes, which mutes or unmutes key sounds.
 */
public class SoundPreferencesChangedReceiver extends BroadcastReceiver {

    public interface SoundPreferencesChangedListener {
        void updateRingerMode();
    }

    private final SoundPreferencesChangedListener mListener;

    public SoundPreferencesChangedReceiver(SoundPreferencesChangedListener listener) {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        // The intent's extras are not read; the listener looks up the current mode itself, so a
        // repeated broadcast just repeats that lookup.
        mListener.updateRingerMode();
    }

    public IntentFilter createFilterToRegisterOn() {
        return new IntentFilter(AudioManager.RINGER_MODE_CHANGED_ACTION);
    }
}
