/*
 * Full-screen information page with its title bar hidden and a single button that closes it. The
 * text views and the button use the Montserrat font loaded from assets. The menu key is consumed,
 * and both back and the button simply finish the screen.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.R;

public class KInfoActivity extends ActionBarActivity implements
		View.OnClickListener {

	private Button btnYes;

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private Typeface mTypeface;
	private Button btnLater;
	private Button btnNever;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// A missing support action bar makes this throw; the catch lets onCreate go on to
		// setContentView.
		try {
			getSupportActionBar().hide();
		} catch (Exception e) {
		}
		setContentView(R.layout.activity_kinfo);
		mTypeface = Typeface.createFromAsset(getAssets(),
				"Montserrat-Regular_0.ttf");
		btnYes = (Button) findViewById(R.id.btnYes);
		btnYes.setOnClickListener(this);
		((TextView) findViewById(R.id.rateText)).setTypeface(mTypeface);
		((TextView) findViewById(R.id.infoTitle)).setTypeface(mTypeface);
		btnYes.setTypeface(mTypeface);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sp.edit();

		// The button is made visible and raised above its siblings so overlapping views in the
		// layout do not cover it.
		btnYes.setVisibility(View.VISIBLE);
		btnYes.bringToFront();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the menu key keeps any options menu from opening.
		if ((keyCode == KeyEvent.KEYCODE_MENU)) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnYes:
			finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}
}
