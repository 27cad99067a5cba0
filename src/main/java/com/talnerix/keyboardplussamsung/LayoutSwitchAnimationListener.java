package com.talnerix.keyboardplussamsung;

/**
 * Belongs to the service's keyboard-layout switching. It holds the service until the service is
 * destroyed.
 */
public class LayoutSwitchAnimationListener {

    private KPlusInputMethodService mService;

    public LayoutSwitchAnimationListener(KPlusInputMethodService service) {
        mService = service;
    }

    /**
     * Releases the service when it is destroyed.
     */
    public void onDestory() {
        mService = null;
    }
}
