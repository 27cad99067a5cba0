/*
 * Handler on the main looper that, for message 0, has the service update the shift key state for
 * the editor it is currently attached to.
 */
package com.talnerix.keyboardplussamsung;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Runs the service's delayed keyboard UI updates. Message 0 updates the shift state.
 */
public class KeyboardUIStateHandler extends Handler {

    private static final int MSG_UPDATE_SHIFT_STATE = 0;

    /**
     * Weak, so pending messages do not keep the service alive; once it is collected, messages are
     * dropped.
     */
    private final WeakReference<KPlusInputMethodService> mService;

    public KeyboardUIStateHandler(KPlusInputMethodService service) {
        super(Looper.getMainLooper());
        mService = new WeakReference<KPlusInputMethodService>(service);
    }

    @Override
    public void handleMessage(Message msg) {
        KPlusInputMethodService service = mService.get();
        if (service == null)
            return;
        switch (msg.what) {
            case MSG_UPDATE_SHIFT_STATE:
                service.updateShiftKeyState(service.getCurrentInputEditorInfo());
                break;
            default:
                super.handleMessage(msg);
        }
    }
}
