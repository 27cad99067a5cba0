/*
 * Shows a fixed list of keyboard language names. Tapping one switches the app's default locale,
 * stores the chosen name in the default shared preferences and notifies the application object.
 * The adapter marks the stored language by checking its row and colouring it, reading the
 * current-name field each time a row is bound. After a choice, the hint-text preference is forced
 * on, opening an info screen when it was off. The theme font setting is then either loaded from
 * the current keyboard theme's style attributes when the code is "en", or reset to the default
 * typeface. onCreate must run before any click, since it sets up the preferences, editor and theme
 * the handler uses.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.ActionBarActivity;
import android.util.SparseIntArray;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.CheckedTextView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.keyboards.KeyboardSupport;
import com.talnerix.keyboardplussamsung.theme.KeyboardTheme;
import com.talnerix.keyboardplussamsung.theme.KeyboardThemeFactory;
import com.talnerix.keyboardplussamsung.util.LanguageHashMap;
import com.talnerix.keyboardplussamsung.utils.Log;

import java.util.Arrays;
import java.util.List;
import java.util.Locale;

public class KChangeLanguageActivity extends ActionBarActivity implements 
AdapterView.OnItemClickListener, View.OnClickListener {
	private ListView mListView;
	private Typeface mTypeface;
	private Typeface mTypefaceSimple;
	/**
	 * Display names shown as rows in this order; the click handler looks each name up in
	 * languageMap and passes whatever comes back to Locale.
	 */
	private String[] languages = { "English", "Afrikaans", "Arabic", "Bulgarian", "Czech", "Danish", "Dutch", "French", "German", "Greek",
			"Hungarian", "Indonesian", "Italian", "Islandic", "Korean", "Lithuanian", "Latvian", "Polish", "Portuguese", "Romanian", "Russian", "Slovak", "Slovenian", "Spanish", "Swedish", "Thai", "Turkish", "Ukrainian", "Vietnamese"};
	private List<String> dataList;
	private MyAdapter myAdapter;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	private LanguageHashMap languageMap = new LanguageHashMap();
	private KeyboardTheme theme;
	private Typeface themeFont;
	/**
	 * Only the lengths of these two arrays are used, to size the attribute map in onItemClick.
	 */
	private static final int[] KEY_TYPES = new int[] { R.attr.key_type_function, R.attr.key_type_toprow, R.attr.key_type_topnav, R.attr.key_type_action };
	private static final int[] ACTION_KEY_TYPES = new int[] { R.attr.action_done, R.attr.action_search, R.attr.action_go };
	private ImageButton backButton;
	/**
	 * Display name of the selected language, read from preferences in onCreate with "English" as
	 * default, and compared by getView against each row's name.
	 */
	private String currentLanguge;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_kchange_language);
		
		// The regular weight is applied to the title and to every list row.
		mTypefaceSimple = Typeface.createFromAsset(getAssets(),
				"Montserrat-Regular_0.ttf");
		mTypeface = Typeface.createFromAsset(getAssets(), "Montserrat-Bold_0.ttf");
		
		TextView title = (TextView) findViewById(R.id.title);
		title.setTypeface(mTypefaceSimple);
		
		mListView = (ListView) findViewById(R.id.languageListView);
		
		// Arrays.asList gives a fixed-size list backed by languages, so the adapter and the click
		// handler index the same order.
		dataList = Arrays.asList(languages);
		
		myAdapter = new MyAdapter(dataList);
		mListView.setAdapter(myAdapter);
		
		sp = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sp.edit();
		
		theme = KeyboardThemeFactory.getCurrentKeyboardTheme(getApplicationContext());
		backButton = (ImageButton) findViewById(R.id.back_button);
		backButton.setOnClickListener(this);
		
		currentLanguge = sp.getString(getString(R.string.settings_key_keyboard_language_key), "English");
		
		mListView.setOnItemClickListener(this);
	}

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// languageMap turns the display name into the code passed to Locale. The preference written
		// below stores the display name, while the English check further down compares against the code.
		String lang = languageMap.get(dataList.get(position));
		// Locale.setDefault changes the process-wide default, and updateConfiguration pushes the
		// locale into the application resources so later string lookups use it.
		Locale locale = new Locale(lang);
		Locale.setDefault(locale);
		Configuration config = new Configuration();
		config.locale = locale;
		getApplicationContext().getResources().updateConfiguration(config,
				getBaseContext().getResources().getDisplayMetrics());	
		myAdapter.notifyDataSetChanged();
		
		// commit writes synchronously, so the application listener called next already reads the
		// new value.
		this.editor.putString(getString(R.string.settings_key_keyboard_language_key), dataList.get(position));
		this.editor.commit();
		KPlusApp.app.onSharedPreferenceChanged(sp, getString(R.string.settings_key_keyboard_language_key));
		currentLanguge = dataList.get(position);
		
		// The fallback for the hint flag is the current theme's getShowHint; if the result is
		// false, the flag is stored as true and the info screen opens.
		boolean hasHintOn = sp.getBoolean(getString(R.string.settings_key_show_hint_text_key), KeyboardThemeFactory.getCurrentKeyboardTheme(getApplicationContext()).getShowHint());
		if(!hasHintOn) {
			this.editor.putBoolean(getString(R.string.settings_key_show_hint_text_key), true);
			this.editor.commit();
			startActivity(new Intent(this, KLanguageInfoActivity.class));
		}
		
		if(lang.equals("en")) {
			// The theme's popup style is the style whose attributes are read for the font.
			int keyboardThemeStyleResId = getKeyboardStyleResId(theme);
			SparseIntArray attributeIdMap = new SparseIntArray(R.styleable.AnyKeyboardViewTheme.length + R.styleable.AnyKeyboardViewIconsTheme.length + ACTION_KEY_TYPES.length + KEY_TYPES.length);
			// Builds a styleable of attribute ids valid in the theme's package and fills
			// attributeIdMap from those remote ids to local ones; the loop below uses that map to
			// recognise textFontTheme.
			final int[] remoteKeyboardThemeStyleable = KeyboardSupport.createBackwardCompatibleStyleable(R.styleable.AnyKeyboardViewTheme, this, theme.getPackageContext(), attributeIdMap);
			TypedArray typedArray = theme.getPackageContext().obtainStyledAttributes(keyboardThemeStyleResId, remoteKeyboardThemeStyleable);
			final int attrCount = typedArray.getIndexCount();
			// look for the theme's font attribute and stop at the first one found
			attrLoop:
			for (int i = 0; i < attrCount; i++) {
				// getIndex yields only indexes of attributes actually present in the style, so
				// unset ones are never visited.
				int remoteStyleableId = typedArray.getIndex(i);
				// SparseIntArray.get returns 0 for an unmapped id, which lands in the default
				// branch.
				int localStyleableId = attributeIdMap.get(remoteKeyboardThemeStyleable[remoteStyleableId]);
				switch (localStyleableId) {
				case R.attr.textFontTheme:
					String font = typedArray.getString(remoteStyleableId);
					Log.d("FONT", font+" custom font");
					Typeface mKeyTextStyle;
					// A missing or empty font name, or any failure loading the asset, falls back
					// to Typeface.DEFAULT.
					if (font == null || font.equals("")) {
						mKeyTextStyle = Typeface.DEFAULT;
					} else {
						try {
							mKeyTextStyle = Typeface.createFromAsset(theme.getPackageContext().getAssets(), font);
						} catch (Exception e ) {
							mKeyTextStyle = Typeface.DEFAULT;
						}
					}
					// If no textFontTheme attribute is found, themeFont keeps its earlier value,
					// which is null on first use.
					themeFont = mKeyTextStyle;
					break attrLoop;
			
				default:
					break;
				}
			}
			// The TypedArray goes back to the pool here and must not be read afterwards.
			typedArray.recycle();
			// Records that the theme font is in use and which theme supplied it, then publishes
			// the typeface through the static field before notifying the application.
			this.editor.putBoolean(this.getString(R.string.settings_theme_font), true);
			this.editor.putString("custom_font_id", theme.getId());
			this.editor.commit();
			KPlusApp.selectedTypeface = themeFont;
			KPlusApp.app.onSharedPreferenceChanged(sp, this.getString(R.string.settings_theme_font));
		} else {
			// Any code other than "en" turns the theme font off and sets the shared typeface to
			// the default.
			this.editor.putBoolean(this.getString(R.string.settings_theme_font), false);
			this.editor.commit();
			KPlusApp.app.onSharedPreferenceChanged(sp, this.getString(R.string.settings_theme_font));
			KPlusApp.selectedTypeface = Typeface.DEFAULT;
		}
		
	}
	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Returning true consumes the menu key so the default menu handling never runs.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
	
	/**
	 * Subclasses can override this to read the font from a different style of the theme.
	 */
	protected int getKeyboardStyleResId(KeyboardTheme theme) {
		return theme.getPopupThemeResId();
	}
	
	@Override
	public void onClick(View v) {
		// Only the back button is registered here; it closes the screen.
		switch(v.getId()) {
			case R.id.back_button:
				this.finish();
				break;
		}
	}
	
	/**
	 * Renders each language name as a checkable row, using the outer activity's fonts and
	 * current-name field.
	 */
	private class MyAdapter extends BaseAdapter {
		private List<String> dataList;

		public MyAdapter(List<String> dataList) {
			this.dataList = dataList;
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
			// Row ids are ignored; the click handler works from the position.
			return 0;
		}

		@Override
		public View getView(final int position, View v, ViewGroup parent) {
			// A recycled row reuses the holder stored in its tag instead of looking the view up
			// again.
			RadioHolder holder = null;
			if (v == null) {
				v = getLayoutInflater().inflate(R.layout.font_row, null);
				holder = new RadioHolder();
				holder.themeFont = (CheckedTextView) v.findViewById(R.id.text1);
				v.setTag(holder);
			} else {
				holder = (RadioHolder) v.getTag();
			}
			holder.themeFont.setText(dataList.get(position));
			// The checked state and colour are reset on every bind because a recycled view may
			// still carry the previous row's selection.
			holder.themeFont.setChecked(false);
			holder.themeFont.setTypeface(mTypefaceSimple);
			holder.themeFont.setTextColor(Color.parseColor("#333333"));
			
			// Exact string comparison: only the row equal to the stored display name is checked
			// and coloured.
			if(currentLanguge.equals(getItem(position))) {
				holder.themeFont.setChecked(true);
				holder.themeFont.setTextColor(Color.parseColor("#43a047"));
			}
			
			return v;
		}

		/** holds the row's checked text view */
		class RadioHolder {
			CheckedTextView themeFont;
		}
	}
}
