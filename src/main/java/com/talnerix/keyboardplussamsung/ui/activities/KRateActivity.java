/*
 * Shows a rate prompt with three buttons that all close the screen. Rate and Never both commit the
 * "alert_rate" flag to the default preferences, and Rate also opens the store listing. Later, like
 * the back key, goes through onBackPressed, which restarts the keystroke count kept in static
 * fields of KPlusInputMethodService.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.KPlusInputMethodService;
import com.talnerix.keyboardplussamsung.R;

public class KRateActivity extends ActionBarActivity implements View.OnClickListener {

    private Button btnRate, btnLater, btnNever;
    private SharedPreferences sp;
    private SharedPreferences.Editor editor;
    private Typeface mTypeface;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // getSupportActionBar can return null, and hide() would then throw; the exception is
        // ignored so the prompt still appears.
        try {
            ActionBar actionBar = getSupportActionBar();
            actionBar.hide();
        } catch (Exception e) {

        }

        setContentView(R.layout.activity_krate);

        mTypeface = Typeface.createFromAsset(getAssets(), "Montserrat-Bold_0.ttf");


        btnRate = (Button) findViewById(R.id.btnYes);
        btnLater = (Button) findViewById(R.id.btnLater);
        btnNever = (Button) findViewById(R.id.btnNever);

        btnRate.setOnClickListener(this);
        btnLater.setOnClickListener(this);
        btnNever.setOnClickListener(this);

        ((TextView) findViewById(R.id.rateText)).setTypeface(mTypeface);
        btnRate.setTypeface(mTypeface);
        btnLater.setTypeface(mTypeface);
        btnNever.setTypeface(mTypeface);

        // The editor is created once here and used by both never() and yes(), so onCreate must run
        // before any button click.
        sp = PreferenceManager.getDefaultSharedPreferences(this);
        editor = sp.edit();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btnYes:
                yes();
                finish();
                break;
            // Later calls onBackPressed instead of finish so that the Later button and the back
            // key share the same reset in later().
            case R.id.btnLater:
                onBackPressed();
                break;
            case R.id.btnNever:
                never();
                finish();
                break;
        }
    }

    @Override
    public void onBackPressed() {
        // super only schedules the finish, so later() still runs after it.
        super.onBackPressed();
        later();
    }

    /**
     * Sets the service's countKeysForSwipe flag back to true and zeroes keyCountSwipe on the
     * service's static fields.
     */
    private void later() {
        KPlusInputMethodService.countKeysForSwipe = true;
        KPlusInputMethodService.keyCountSwipe = 0;
    }

    private void never() {
        // Stores the same flag as yes(); commit writes it synchronously before finish() is called.
        editor.putBoolean("alert_rate", true);
        editor.commit();
    }

    private void yes() {
        editor.putBoolean("alert_rate", true);
        editor.commit();
        try {
            // The flag is already committed at this point, so it stays set even when no app
            // handles the market URI and the exception is caught.
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.talnerix.keyboardplus")));
        } catch (ActivityNotFoundException e) {
            // no store app on this device
            e.printStackTrace();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Consumes the menu key so it has no effect on this screen; all other keys go to the
        // default handling.
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }
}
