/*
 * Lets the user pick which emoji set the keyboard uses and stores the choice under the preference
 * key "current_kplus_emoji". onCreate builds the choices from "default" plus every installed theme
 * whose id contains "emoji". These choices feed both a ListView through MyAdapter and five fixed
 * cards, each tied to "default" or to one specific theme id. The list and the cards both read and
 * write the shared field currentEmoji, and every change ends in switchLayout, which restyles the
 * cards and redraws the list so the two stay in step. Tapping a card whose theme is not installed
 * opens an app market listing instead of selecting anything.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.theme.KeyboardTheme;
import com.talnerix.keyboardplussamsung.theme.KeyboardThemeFactory;
import com.talnerix.keyboardplussamsung.util.OpenAppMarket;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public class KEmojiSelectActivity extends ActionBarActivity implements
		AdapterView.OnItemClickListener, View.OnClickListener {

	private ListView mListView;
	private MyAdapter mAdapter;
	/**
	 * Id of the selected set, "default" or a theme id. equals is called on it throughout, so a
	 * null here would throw.
	 */
	private String currentEmoji;

	/**
	 * Row order of the list: position 0 is always "default", then theme ids in the order the
	 * factory returned them. onItemClick indexes into it by position.
	 */
	private List<String> data;
	private ArrayList<KeyboardTheme> themes;
	private Typeface mTypefaceSimple;

	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private ImageButton backButton;

	/**
	 * Cards c1 to c5 pair in order with btnDefault and btnPlay1 to btnPlay4; a click on a card or
	 * on its button takes the same branch in onClick.
	 */
	private RelativeLayout c1, c2, c3, c4, c5;

	private Button btnDefault, btnPlay1, btnPlay2, btnPlay3, btnPlay4;
	/**
	 * Maps each selectable id to the label shown in its list row. containsKey on it is also how
	 * the cards tell whether a theme is installed.
	 */
	private HashMap<String, String> emojiSetNames;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kemoji_select);
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sp.edit();
		mTypefaceSimple = Typeface.createFromAsset(getAssets(),
				"Montserrat-Regular_0.ttf");

		mListView = (ListView) findViewById(R.id.emojiListView);
		backButton = (ImageButton) findViewById(R.id.back_button);
		((TextView) findViewById(R.id.title)).setTypeface(mTypefaceSimple);

		c1 = (RelativeLayout) findViewById(R.id.c1);
		c2 = (RelativeLayout) findViewById(R.id.c2);
		c3 = (RelativeLayout) findViewById(R.id.c3);
		c4 = (RelativeLayout) findViewById(R.id.c4);
		c5 = (RelativeLayout) findViewById(R.id.c5);

		backButton.setOnClickListener(this);

		emojiSetNames = new HashMap<String, String>();
		// A missing preference falls back to "default", so a first run shows the default card as
		// in use.
		currentEmoji = sp.getString("current_kplus_emoji", "default");
		themes = KeyboardThemeFactory
				.getAllAvailableThemes(getApplicationContext());
		data = new ArrayList<String>();
		data.add("default");
		emojiSetNames.put("default", "Default");
		// Only ids containing "emoji" are kept. For example, themes with ids "x-emoji" and "y"
		// give data ["default", "x-emoji"]; "y" gets no row and no label.
		for (int i = 0; i < themes.size(); i++) {
			if (themes.get(i).getId().contains("emoji")) {
				data.add(themes.get(i).getId());
				emojiSetNames.put(themes.get(i).getId(), themes.get(i).getName());
			}
		}

		// The adapter holds this same list object, so its rows follow data by position.
		mAdapter = new MyAdapter(data);
		mListView.setAdapter(mAdapter);
		mListView.setOnItemClickListener(this);

		btnDefault = (Button) findViewById(R.id.googleEmojid);
		btnPlay1 = (Button) findViewById(R.id.googleEmoji1);
		btnPlay2 = (Button) findViewById(R.id.googleEmoji2);
		btnPlay3 = (Button) findViewById(R.id.googleEmoji3);
		btnPlay4 = (Button) findViewById(R.id.googleEmoji4);

		btnPlay1.setOnClickListener(this);
		btnPlay2.setOnClickListener(this);
		btnPlay3.setOnClickListener(this);
		btnPlay4.setOnClickListener(this);
		btnDefault.setOnClickListener(this);

		c1.setOnClickListener(this);
		c2.setOnClickListener(this);
		c3.setOnClickListener(this);
		c4.setOnClickListener(this);
		c5.setOnClickListener(this);

		btnDefault.setTypeface(mTypefaceSimple);
		btnPlay1.setTypeface(mTypefaceSimple);
		btnPlay2.setTypeface(mTypefaceSimple);
		btnPlay3.setTypeface(mTypefaceSimple);
		btnPlay4.setTypeface(mTypefaceSimple);

		((TextView) findViewById(R.id.textEmojid)).setTypeface(mTypefaceSimple);
		((TextView) findViewById(R.id.textEmoji1)).setTypeface(mTypefaceSimple);
		((TextView) findViewById(R.id.textEmoji2)).setTypeface(mTypefaceSimple);
		((TextView) findViewById(R.id.textEmoji3)).setTypeface(mTypefaceSimple);
		((TextView) findViewById(R.id.textEmoji4)).setTypeface(mTypefaceSimple);
		((TextView) findViewById(R.id.info)).setTypeface(mTypefaceSimple);

		// switchLayout touches every card, every button and mAdapter, so it can only run once all
		// of them are assigned above.
		switchLayout();
	}

	/**
	 * Rebuilds the card states from emojiSetNames and currentEmoji. Every card is first reset to the
	 * plain background and the "Tap to enable" style. Only then does the card matching
	 * currentEmoji get the in-use style. Swapping these two passes would leave the selected card
	 * looking unselected. The list is redrawn too, so its check follows the same choice.
	 */
	private void switchLayout() {
		c1.setBackgroundResource(R.drawable.base);
		c2.setBackgroundResource(R.drawable.base);
		c3.setBackgroundResource(R.drawable.base);
		c4.setBackgroundResource(R.drawable.base);
		c5.setBackgroundResource(R.drawable.base);

		// Always true, because onCreate puts "default" into the map. Card c1 is also never hidden,
		// unlike c2 to c5.
		if (emojiSetNames.containsKey("default")) {
			btnDefault.setBackgroundResource(R.drawable.rounded_corner_pink);
			btnDefault.setText("Tap to enable");
		}

		// Each optional card is shown only if its theme id was found among the installed themes;
		// otherwise it is removed from the layout with GONE.
		if (emojiSetNames.containsKey("3468e270-7a77-4c2d-908e-1190948a22120001-emoji")) {
			btnPlay1.setBackgroundResource(R.drawable.rounded_corner_pink);
			btnPlay1.setText("Tap to enable");
			c2.setVisibility(View.VISIBLE);
		} else {
			c2.setVisibility(View.GONE);
		}

		if (emojiSetNames.containsKey("3468e270-7a77-4c2d-908e-1190948a22129876-emoji")) {
			btnPlay2.setBackgroundResource(R.drawable.rounded_corner_pink);
			btnPlay2.setText("Tap to enable");
			c3.setVisibility(View.VISIBLE);
		} else {
			c3.setVisibility(View.GONE);
		}

		if (emojiSetNames.containsKey("3468e270-7a77-4c2d-908e-1190948a22129812-emoji")) {
			btnPlay3.setBackgroundResource(R.drawable.rounded_corner_pink);
			btnPlay3.setText("Tap to enable");
			c4.setVisibility(View.VISIBLE);
		} else {
			c4.setVisibility(View.GONE);
		}

		if (emojiSetNames.containsKey("3468e270-7a77-4c2d-908e-1190948a22125647-emoji")) {
			btnPlay4.setBackgroundResource(R.drawable.rounded_corner_pink);
			btnPlay4.setText("Tap to enable");
			c5.setVisibility(View.VISIBLE);
		} else {
			c5.setVisibility(View.GONE);
		}

		// At most one of these checks matches. An id picked from the list that belongs to none of
		// the five cards leaves every card in its reset style while the list still shows its
		// check.
		if (currentEmoji.equals("default")) {
			c1.setBackgroundResource(R.drawable.cadran_mov);
			btnDefault.setBackgroundResource(R.drawable.rounded_corner_mov);
			btnDefault.setText("Currently in use");
		}
		if (currentEmoji.equals("3468e270-7a77-4c2d-908e-1190948a22120001-emoji")) {
			c2.setBackgroundResource(R.drawable.cadran_mov);
			btnPlay1.setBackgroundResource(R.drawable.rounded_corner_mov);
			btnPlay1.setText("Currently in use");
		}
		if (currentEmoji.equals("3468e270-7a77-4c2d-908e-1190948a22129876-emoji")) {
			c3.setBackgroundResource(R.drawable.cadran_mov);
			btnPlay2.setBackgroundResource(R.drawable.rounded_corner_mov);
			btnPlay2.setText("Currently in use");
		}
		if (currentEmoji.equals("3468e270-7a77-4c2d-908e-1190948a22129812-emoji")) {
			c4.setBackgroundResource(R.drawable.cadran_mov);
			btnPlay3.setBackgroundResource(R.drawable.rounded_corner_mov);
			btnPlay3.setText("Currently in use");
		}
		if (currentEmoji.equals("3468e270-7a77-4c2d-908e-1190948a22125647-emoji")) {
			c5.setBackgroundResource(R.drawable.cadran_mov);
			btnPlay4.setBackgroundResource(R.drawable.rounded_corner_mov);
			btnPlay4.setText("Currently in use");
		}
		mAdapter.notifyDataSetChanged();
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key, so no options menu opens; other keys get the
		// default handling.
		if ((keyCode == KeyEvent.KEYCODE_MENU)) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onItemClick(AdapterView<?> adapter, View view, int position,
			long id) {
		// The position maps straight into data, which is also the adapter's list. The choice is
		// committed before the redraw, but switchLayout reads only the field, so the order does
		// not change what is shown.
		currentEmoji = data.get(position);
		editor.putString("current_kplus_emoji", currentEmoji);
		editor.commit();
		mAdapter.notifyDataSetChanged();
		switchLayout();
	}

	private class MyAdapter extends BaseAdapter {

		class RadioHolder {
			CheckedTextView themeFont;
		}

		private List<String> dataList;

		public MyAdapter(List<String> data) {
			this.dataList = data;
		}

		@Override
		public int getCount() {
			return dataList.size();
		}

		@Override
		public String getItem(int position) {
			return dataList.get(position);
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View v, ViewGroup parent) {
			RadioHolder holder;
			// A recycled row already carries its RadioHolder in its tag, so the CheckedTextView
			// lookup runs only when a row is first inflated.
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.font_row, null);
				holder = new RadioHolder();

				holder.themeFont = (CheckedTextView) v.findViewById(R.id.text1);

				v.setTag(holder);
			} else {
				holder = (RadioHolder) v.getTag();
			}

			// The label comes from emojiSetNames; onCreate gives every id in data an entry there.
			holder.themeFont.setText(emojiSetNames.get(dataList.get(position)));
			// Unchecking first matters because a recycled row may still show the check of the row
			// it last displayed.
			holder.themeFont.setChecked(false);
			holder.themeFont.setTypeface(mTypefaceSimple);

			if (currentEmoji.equals(dataList.get(position))) {
				holder.themeFont.setChecked(true);
			}

			return v;
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {

		case R.id.back_button:
			finish();
			break;

		case R.id.c1:
		case R.id.googleEmojid:
			// Re-tapping the card already in use does nothing. Here switchLayout runs before the
			// commit, which does not matter because it reads only the field.
			if (!currentEmoji.equals("default")) {
				
				currentEmoji = "default";
				switchLayout();
				editor.putString("current_kplus_emoji", currentEmoji);
				editor.commit();
			}
			break;

		case R.id.c2:
		case R.id.googleEmoji1:
			// If the theme is installed, a tap selects and persists it unless it is already
			// current. If it is not installed, the tap opens the market listing for the given
			// package instead. The next three cases follow the same pattern, each with its own id
			// and package.
			if (emojiSetNames
					.containsKey("3468e270-7a77-4c2d-908e-1190948a22120001-emoji")) {
				if (!currentEmoji
						.equals("3468e270-7a77-4c2d-908e-1190948a22120001-emoji")) {
					
					currentEmoji = "3468e270-7a77-4c2d-908e-1190948a22120001-emoji";
					switchLayout();
					editor.putString("current_kplus_emoji", currentEmoji);
					editor.commit();
				}
			} else {
				OpenAppMarket.openOnSamsungMarket(this, "com.keyboard.plus.emoji.color.samsung");
			}
			break;

		case R.id.c3:
		case R.id.googleEmoji2:
			if (emojiSetNames
					.containsKey("3468e270-7a77-4c2d-908e-1190948a22129876-emoji")) {
				if (!currentEmoji
						.equals("3468e270-7a77-4c2d-908e-1190948a22129876-emoji")) {
					
					currentEmoji = "3468e270-7a77-4c2d-908e-1190948a22129876-emoji";
					switchLayout();
					editor.putString("current_kplus_emoji", currentEmoji);
					editor.commit();
				}
			} else {
				OpenAppMarket.openOnSamsungMarket(this, "com.keyboard.plus.emoji.keyboardplus.samsung");
			}
			break;

		case R.id.c4:
		case R.id.googleEmoji3:
			if (emojiSetNames
					.containsKey("3468e270-7a77-4c2d-908e-1190948a22129812-emoji")) {
				if (!currentEmoji
						.equals("3468e270-7a77-4c2d-908e-1190948a22129812-emoji")) {
					
					currentEmoji = "3468e270-7a77-4c2d-908e-1190948a22129812-emoji";
					switchLayout();
					editor.putString("current_kplus_emoji", currentEmoji);
					editor.commit();
				}
			} else {
				OpenAppMarket.openOnSamsungMarket(this, "com.keyboard.plus.emoji.keyboard.samsung");
			}
			break;

		case R.id.c5:
		case R.id.googleEmoji4:
			if (emojiSetNames
					.containsKey("3468e270-7a77-4c2d-908e-1190948a22125647-emoji")) {
				if (!currentEmoji
						.equals("3468e270-7a77-4c2d-908e-1190948a22125647-emoji")) {
					
					currentEmoji = "3468e270-7a77-4c2d-908e-1190948a22125647-emoji";
					switchLayout();
					editor.putString("current_kplus_emoji", currentEmoji);
					editor.commit();
				}
			} else {
				OpenAppMarket.openOnSamsungMarket(this, "com.keyboard.plus.emoji.keyboardemoji.samsung");
			}
			break;
		}
	}
}
