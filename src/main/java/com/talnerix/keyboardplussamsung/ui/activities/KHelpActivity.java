/*
 * Help screen with a button that opens the system settings and a button that closes it. Each time
 * the screen resumes, it asks SetupSupport whether this keyboard is both enabled and set as the
 * default input method. Once both are true, it cancels the notification with id 784512. Because
 * the check runs in onResume, coming back from the settings screen opened here is enough to clear
 * that notification.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;

import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.ui.settings.setup.SetupSupport;

public class KHelpActivity extends ActionBarActivity implements
		View.OnClickListener {

	private Button close;
	private Button settings;

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private NotificationManager mNotificationManager;
	private Typeface mTypeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// getSupportActionBar can return null; any failure is swallowed so the layout is still set
		// below.
		try {
			getSupportActionBar().hide();
		} catch (Exception e) {
		}
		setContentView(R.layout.activity_khelp);
		mTypeface = Typeface.createFromAsset(getAssets(),
				"Montserrat-Regular_0.ttf");
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sp.edit();
		close = (Button) findViewById(R.id.close);
		settings = (Button) findViewById(R.id.settings);
		close.setOnClickListener(this);
		settings.setOnClickListener(this);
		close.setTypeface(mTypeface);
		settings.setTypeface(mTypeface);
		mNotificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		if ((keyCode == KeyEvent.KEYCODE_MENU)) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
	
	@Override
	protected void onResume() {
		super.onResume();
		// Both steps must hold; if the keyboard is only enabled and not the default, the
		// notification stays.
		if(isStepOneCompleted() && isStepTwoCompleted()){
			mNotificationManager.cancel(784512);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.settings:
			// Opens the general settings screen; onResume checks the two steps again when the user
			// returns.
			startActivityForResult(new Intent(android.provider.Settings.ACTION_SETTINGS), 0);
			break;

		case R.id.close:
			finish();
			break;
		}
	}
	
	private boolean isStepOneCompleted() {
		return SetupSupport.isThisKeyboardEnabled(this);
	}

	private boolean isStepTwoCompleted() {
		return SetupSupport.isThisKeyboardSetAsDefaultIME(this);
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
