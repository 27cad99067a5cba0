/*
 * Subscription screen for ad removal through the Samsung in-app purchase helper.
 * onSubscribeButtonClicked chooses the month or year item from the radio buttons. It then gets the
 * helper and starts payment with mOnPaymentListener. When the listener receives error code 0, it
 * commits "subscribed_to_no_ads" as true in the default preferences, and it always logs both
 * result dumps. onDestroy disposes the helper if a click created one.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.RadioButton;
import android.widget.TextView;

import com.sec.android.iap.lib.helper.SamsungIapHelper;
import com.sec.android.iap.lib.listener.OnPaymentListener;
import com.sec.android.iap.lib.vo.ErrorVo;
import com.sec.android.iap.lib.vo.PurchaseVo;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.utils.Log;

@SuppressWarnings("deprecation")
public class SubscribeActivity extends ActionBarActivity implements View.OnClickListener {


    // The helper object
    private SamsungIapHelper iapHelper;

    // Does the user have an active subscription to the infinite gas plan?
    boolean mSubscribedToInfiniteGas = false;


    // (arbitrary) request code for the purchase flow
    static final int RC_REQUEST = 10001;

    final static String TAG = "TrivialDrive";

    private TextView txtTitle;
    private Button btnSubscribe;
    private RadioButton btnMonth, btnYear;
    private Typeface mTypeface;
    private ImageButton backButton;

    /**
     * Receives the payment result from the helper. A null ErrorVo never sets the preference,
     * because the success check requires a non-null error object with code 0.
     */
    OnPaymentListener mOnPaymentListener = new OnPaymentListener() {

        @Override
        public void onPayment(ErrorVo _errorVo, PurchaseVo _purchaseVo) {
            // error code 0 means the payment succeeded
            if (_errorVo != null && _errorVo.getErrorCode() == 0) {
                SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(SubscribeActivity.this);
                SharedPreferences.Editor editor = sp.edit();
                editor.putBoolean("subscribed_to_no_ads", true);
                editor.commit();
            }

            // Joins both dumps, with a blank line after the error part. The message is logged at
            // error level on success as well.
            String message = "";

            if (_errorVo != null) {
                message = _errorVo.dump() + "\n\n";
            }

            if (_purchaseVo != null) {
                message += _purchaseVo.dump();
            }

            Log.e("Purchase", message);
        }
    };


    private static final String ITEM_GROUP_ID = "YOUR_ITEM_GROUP_ID";

    /**
     * The two purchasable item ids; the checked radio button picks which one goes to startPayment.
     */
    private static final String ITEM_ID = "KEYBOARD_PLUS_MONTH";
    private static final String ITEM_ID_YEAR = "KEYBOARD_PLUS_YEAR";

    private static final String itemType = "02";                //item_type 00 - consumable	01 - non consumable	02 - subscription	03 - consumable reward

    private static final int IAP_MODE = 0;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        try {
            // Must run before setContentView, since the window feature cannot be requested after
            // content is added. Any exception is ignored.
            requestWindowFeature(Window.FEATURE_NO_TITLE);
        } catch (Exception e) {

        }

        setContentView(R.layout.activity_subscribe);

        mTypeface = Typeface.createFromAsset(getAssets(), "Montserrat-Regular_0.ttf");
        txtTitle = (TextView) findViewById(R.id.title);
        btnSubscribe = (Button) findViewById(R.id.subscribe);
        btnMonth = (RadioButton) findViewById(R.id.month);
        btnYear = (RadioButton) findViewById(R.id.year);

        backButton = (ImageButton) findViewById(R.id.back_button);

        Log.d(TAG, "Starting setup.");
        backButton.setOnClickListener(this);
        txtTitle.setTypeface(mTypeface);
        btnMonth.setTypeface(mTypeface);
        btnYear.setTypeface(mTypeface);
        btnSubscribe.setTypeface(mTypeface);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    public void onSubscribeButtonClicked(View arg0) {

        // Stays empty when neither option is checked, and startPayment then receives an empty item
        // id. The year check runs second, so it wins if both are checked.
        String type = "";
        if (btnMonth.isChecked()) {
            type = ITEM_ID;
        }

        if (btnYear.isChecked()) {
            type = ITEM_ID_YEAR;
        }

        Log.d(TAG, "Launching purchase flow for infinite gas subscription.");
        // Fetched on each click and kept in the field so that onDestroy can dispose it.
        iapHelper = SamsungIapHelper.getInstance(SubscribeActivity.this, IAP_MODE);
        iapHelper.startPayment(ITEM_GROUP_ID, type, true, mOnPaymentListener);
    }


    @Override
    public void onDestroy() {
        super.onDestroy();

        Log.d(TAG, "Destroying helper.");
        // iapHelper exists only after a subscribe click. It is cleared after dispose so the helper
        // is disposed only once.
        if (iapHelper != null) {
            iapHelper.dispose();
            iapHelper = null;
        }
    }

    public void updateUi() {
    }


    /**
     * Shows the message with a single OK button; the null listener means the button only dismisses
     * the dialog.
     */
    void alert(String message) {
        AlertDialog.Builder bld = new AlertDialog.Builder(this);
        bld.setMessage(message);
        bld.setNeutralButton("OK", null);
        Log.d(TAG, "Showing alert dialog: " + message);
        bld.create().show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.back_button:
                finish();
                break;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
