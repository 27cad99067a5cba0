/*
 * Invisible entry point that routes and then closes. If the keyboard is enabled and set as the
 * default input method, it opens emoji selection for theme_type 1 or the theme screen otherwise,
 * forwarding the launch extras. Otherwise it opens WizardActivity. mLaunched survives through
 * saved instance state, so a resumed or recreated instance finishes without routing again.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.ui.settings.setup.SetupSupport;
import com.talnerix.keyboardplussamsung.utils.Log;

public class LauncherActivity extends Activity {

    private static final String LANUCHED_KEY = "LANUCHED_KEY";

    /**
     * Becomes true after the first routing in onResume; onSaveInstanceState persists it.
     */
    private boolean mLaunched = false;

    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Crashlytics.start(this);

        // A transparent background keeps this short-lived screen from showing before it finishes.
        getWindow().setBackgroundDrawable(new ColorDrawable(
                Color.TRANSPARENT));

        // Enable advertising ID collection on the app tracker.
        KPlusApp application = (KPlusApp) getApplication();
        application.getTracker(KPlusApp.TrackerName.APP_TRACKER)
                .enableAdvertisingIdCollection(true);

        if (savedInstanceState != null) {
            mLaunched = savedInstanceState.getBoolean(LANUCHED_KEY, false);
        }
    }

    protected void onResume() {
        super.onResume();

        // Already routed once, so it only closes and does not start another screen.
        if (mLaunched) {
            finish();
            Log.d("CLOSE", "mLaunched closed");
        } else {
            // Both setup steps must hold. If either is missing, the setup wizard opens instead of
            // a theme screen.
            if (isStepOneCompleted() && isStepTwoCompleted()) {
                Log.d("CLOSE", "theme");
                // A missing theme_type reads as 0, so only an explicit 1 leads to emoji selection.
                if (getIntent().getIntExtra("theme_type", 0) == 1) {
                    Toast.makeText(this, "Select the emoji style you want", Toast.LENGTH_LONG).show();
                    Intent intent = new Intent(this, KEmojiSelectActivity.class);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(this, ThemeActivity.class);
                    // Copies installed, theme_name and theme_type; theme_name is null when the
                    // launching intent did not carry it.
                    intent.putExtra("installed", getIntent().getBooleanExtra("installed", false));
                    intent.putExtra("theme_name", getIntent().getStringExtra("theme_name"));
                    intent.putExtra("theme_type", getIntent().getIntExtra("theme_type", 0));
                    startActivity(intent);
                }
            } else {
                Log.d("CLOSE", "wizard");
                startActivity(new Intent(this, WizardActivity.class));
            }
        }
        Log.d("CLOSE", "just closed");
        // Reached on every path, so this activity never stays on screen. mLaunched is set
        // afterward so a later save records it.
        finish();
        mLaunched = true;
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putBoolean(LANUCHED_KEY, mLaunched);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        // Without a default, getBoolean returns false when the key is absent.
        mLaunched = savedInstanceState.getBoolean(LANUCHED_KEY);
    }

    private boolean isStepOneCompleted() {
        return SetupSupport.isThisKeyboardEnabled(this);
    }

    private boolean isStepTwoCompleted() {
        return SetupSupport.isThisKeyboardSetAsDefaultIME(this);
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_MENU) {
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }

}
