/*
 * Stand-in for the Samsung IAP library's helper (no registry serves the library). It is a billing
 * stand-in: no store is reached and every payment answers unpaid, through onPayment with a non-zero
 * error code and no purchase.
 */
package com.sec.android.iap.lib.helper;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;

public class SamsungIapHelper {

    /** The error code of every payment: the item was not paid for. */
    public static final int IAP_PAYMENT_NOT_PAID = 1;

    private final Handler mHandler = new Handler(Looper.getMainLooper());

    /** The mode (production or test) chooses no store here: there is none to reach. */
    public static SamsungIapHelper getInstance(Context context, int mode) {
        return new SamsungIapHelper();
    }

    public void startPayment(final String itemGroupId, final String itemId, boolean showSuccessDialog,
                             final OnPaymentListener listener) {
        mHandler.post(new Runnable() {
            @Override
            public void run() {
                listener.onPayment(new ErrorVo(IAP_PAYMENT_NOT_PAID,
                        "Payment of " + itemId + " (" + itemGroupId + ") not made: no store here"), null);
            }
        });
    }

    public void dispose() {
        mHandler.removeCallbacksAndMessages(null);
    }
}
