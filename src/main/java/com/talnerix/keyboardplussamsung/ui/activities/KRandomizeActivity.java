/*
 * Asks the user for a randomize interval and stores the typed text under "randomizer_interval".
 * The Yes button and the back key run the same check through check(). If the text parses to a
 * non-zero int, it is saved, the result is set to RESULT_OK and the screen closes; otherwise a
 * toast is shown and the screen stays open. As a result, back cannot leave the screen until a
 * valid value is entered.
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
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import com.talnerix.keyboardplussamsung.R;

public class KRandomizeActivity extends ActionBarActivity implements
		View.OnClickListener {

	private Button btnYes;

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private Typeface mTypeface;

	private EditText edit;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			getSupportActionBar().hide();
		} catch (Exception e) {
		}
		setContentView(R.layout.activity_krandomize);
		mTypeface = Typeface.createFromAsset(getAssets(),
				"Montserrat-Regular_0.ttf");
		btnYes = (Button) findViewById(R.id.btnYes);
		edit = (EditText) findViewById(R.id.edit);
		btnYes.setOnClickListener(this);

		((TextView) findViewById(R.id.rateText)).setTypeface(mTypeface);
		((TextView) findViewById(R.id.infoTitle)).setTypeface(mTypeface);
		edit.setTypeface(mTypeface);
		btnYes.setTypeface(mTypeface);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sp.edit();

		btnYes.setVisibility(View.VISIBLE);
		btnYes.bringToFront();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.btnYes:
			// A result of 0 covers both a typed zero and text that does not parse.
			int value = check();
			if (value == 0) {
				Toast.makeText(this, "You must set a randomize interval!",
						Toast.LENGTH_LONG).show();
			} else {
				setResult(RESULT_OK);
				// The raw text is stored, not the parsed number: "007" passes as 7 but is saved as
				// "007".
				editor.putString("randomizer_interval", edit.getText()
						.toString());
				editor.commit();
				finish();
			}

			break;
		}
	}

	/**
	 * Returns the parsed interval, or 0 when parsing fails. Empty text, letters, padded text such
	 * as " 5", and values past int range such as "3000000000" all give 0. Negative input such as
	 * "-5" parses to -5 and passes the non-zero test.
	 */
	private int check() {
		int interval = 0;
		try {
			interval = Integer.parseInt(edit.getText().toString());
		} catch (Exception e) {
		}
		return interval;
	}

	@Override
	public void onBackPressed() {
		// super.onBackPressed is never called, so back closes the screen only through finish after
		// a valid entry.
		int value = check();
		if (value == 0) {
			Toast.makeText(this, "You must set a randomize interval!",
					Toast.LENGTH_LONG).show();
		} else {
			setResult(RESULT_OK);
			editor.putString("randomizer_interval", edit.getText().toString());
			editor.commit();
			finish();
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consumes the menu key; other keys fall through to the default handling.
		if ((keyCode == KeyEvent.KEYCODE_MENU)) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}
}
