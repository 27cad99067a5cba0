/*
 * Shows a full-screen emoji promotion with four emoji buttons, a close button and a clickable
 * background. When started with the boolean extra "add_extra" set to true, it adds one to the
 * "emoji_theme_popup" counter in the default shared preferences each time it is created. Tapping
 * any emoji button or the background closes the popup and opens KEmojiSelectActivity; the close
 * button and the back key only close it.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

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
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.R;

public class KEmojiPopupActivity extends ActionBarActivity implements
View.OnClickListener {
	private Button btnClose, btnPlay1, btnPlay2, btnPlay3, btnPlay4;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private Typeface mTypeface;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// The title feature must be requested before setContentView; the hide call is wrapped so a
		// null support action bar cannot stop creation.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		try {
			getSupportActionBar().hide();
		} catch (Exception ex) {

		}
		setContentView(R.layout.activity_kemojipopup);
		mTypeface = Typeface.createFromAsset(getAssets(),
				"Montserrat-Regular_0.ttf");
		
		boolean isFromMain = getIntent().getBooleanExtra("add_extra", false);
		if(isFromMain) {
			sp = PreferenceManager.getDefaultSharedPreferences(this);
			editor = sp.edit();
			// The counter starts from 0 when absent, so the first counted launch stores 1.
			editor.putInt("emoji_theme_popup", sp.getInt("emoji_theme_popup", 0) + 1);
			editor.commit();
		}

		btnClose = (Button) findViewById(R.id.closeButton);
		btnPlay1 = (Button) findViewById(R.id.googleEmoji1);
		btnPlay2 = (Button) findViewById(R.id.googleEmoji2);
		btnPlay3 = (Button) findViewById(R.id.googleEmoji3);
		btnPlay4 = (Button) findViewById(R.id.googleEmoji4);

		btnClose.setOnClickListener(this);
		btnPlay1.setOnClickListener(this);
		btnPlay2.setOnClickListener(this);
		btnPlay3.setOnClickListener(this);
		btnPlay4.setOnClickListener(this);
		((TextView) findViewById(R.id.textEmoji1)).setTypeface(mTypeface);
		((TextView) findViewById(R.id.textEmoji2)).setTypeface(mTypeface);
		((TextView) findViewById(R.id.textEmoji3)).setTypeface(mTypeface);
		((TextView) findViewById(R.id.textEmoji4)).setTypeface(mTypeface);
		((TextView) findViewById(R.id.infoTitle)).setTypeface(mTypeface);

		findViewById(R.id.layout).setOnClickListener(this);
		btnClose.setTypeface(mTypeface);
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Consuming the menu key keeps the default menu handling from running.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		// All five opening branches repeat the same steps; calling finish before startActivity
		// still launches the next screen, because finish only schedules closing.
		case R.id.layout:
			this.finish();
			intent = new Intent(this, KEmojiSelectActivity.class);
			startActivity(intent);
			break;
		case R.id.googleEmoji1:
			this.finish();
			intent = new Intent(this, KEmojiSelectActivity.class);
			startActivity(intent);
			break;
		case R.id.googleEmoji2:
			this.finish();
			intent = new Intent(this, KEmojiSelectActivity.class);
			startActivity(intent);
			break;
		case R.id.googleEmoji3:
			this.finish();
			intent = new Intent(this, KEmojiSelectActivity.class);
			startActivity(intent);
			break;
		case R.id.googleEmoji4:
			this.finish();
			intent = new Intent(this, KEmojiSelectActivity.class);
			startActivity(intent);
			break;
		case R.id.closeButton:
			this.finish();
			break;
		}
	}

	@Override
	public void onBackPressed() {
		super.onBackPressed();
	}

}
