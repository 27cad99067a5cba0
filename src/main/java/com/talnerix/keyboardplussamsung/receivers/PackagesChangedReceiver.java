package com.talnerix.keyboardplussamsung.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.talnerix.keyboardplussamsung.KPlusInputMethodService;
import com.talnerix.keyboardplussamsung.utils.Log;

/**
 * Rebuilds the service's keyboards and view when a package is added, removed or replaced: it may
 * bring or take away keyboard themes, which the theme factory lists again.
 */
public class PackagesChangedReceiver extends BroadcastReceiver {
    private static final String TAG = "KPlus_PackagesChanged";

    private final KPlusInputMethodService mIme;

    public PackagesChangedReceiver(KPlusInputMethodService ime) {
        mIme = ime;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d(TAG, intent.getAction() + " " + intent.getData());
        mIme.resetKeyboardView(true);
    }

    public IntentFilter createFilterToRegisterOn() {
        IntentFilter filter = new IntentFilter();
        filter.addAction(Intent.ACTION_PACKAGE_ADDED);
        filter.addAction(Intent.ACTION_PACKAGE_REMOVED);
        filter.addAction(Intent.ACTION_PACKAGE_REPLACED);
        filter.addDataScheme("package");
        return filter;
    }
}
