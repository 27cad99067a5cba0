/*
 * Shows a swipeable pager of screenshots for one keyboard theme and offers a button that either
 * opens the theme's store page or makes the theme active. The theme comes from the intent, either
 * as a serialized Themes object under "data" (screenshots loaded by URL) or as an id under
 * "data_theme" (screenshots taken from a KeyboardTheme), and the id wins when it resolves.
 * Counters kept in the default SharedPreferences decide when an interstitial ad is loaded.
 * onCreate arms the gate, onResume starts the load, the AdListener shows or abandons the ad, and
 * shouldLoadAd holds Up and Back while the ad is pending.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import android.annotation.TargetApi;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;

import com.flurry.android.FlurryAgent;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.readystatesoftware.systembartint.SystemBarTintManager;
import com.squareup.picasso.Picasso;
import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.models.Themes;
import com.talnerix.keyboardplussamsung.theme.KeyboardTheme;
import com.talnerix.keyboardplussamsung.theme.KeyboardThemeFactory;
import com.talnerix.keyboardplussamsung.util.OpenAppMarket;
import com.talnerix.keyboardplussamsung.utils.Log;
import com.talnerix.keyboardplussamsung.utils.Util;
import com.viewpagerindicator.CirclePageIndicator;

import java.util.ArrayList;
import java.util.List;

public class ThemePreviewActivity extends ActionBarActivity implements View.OnClickListener {

	private ViewPager mViewPager;
	private InterstitialAd interstitialAd;

	/**
	 * True while an interstitial is expected. onCreate sets it from the counter gate, and the ad
	 * callbacks clear it.
	 */
	private boolean shouldLoadAd;
	private SharedPreferences sp;
	private SharedPreferences.Editor editor;
	/**
	 * Stored under "theme_preview_count". It counts online opens since the last reset, and a value
	 * of 3 or more arms the ad.
	 */
	private int themePreviewCount;
	/**
	 * Stored under "theme_seen_count" by onResume, once for each ad load it starts; onCreate only
	 * reads it.
	 */
	private int themeSeenCount;
	/**
	 * Becomes true in preferences once onResume starts an ad load. Together with a count of 3 or
	 * more, it makes the next onCreate restart the cycle.
	 */
	private boolean themePreviewSeen;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		FlurryAgent.setReportLocation(false);
		FlurryAgent.setLogEnabled(false);

		setContentView(R.layout.activity_theme_preview);

		sp = PreferenceManager.getDefaultSharedPreferences(this);
		editor = sp.edit();

		shouldLoadAd = false;
		themePreviewCount = sp.getInt("theme_preview_count", 0);
		themeSeenCount = sp.getInt("theme_seen_count", 0);
		themePreviewSeen = sp.getBoolean("theme_preview_seen", false);

		// Restarts the cycle after an ad attempt. For example, stored count 3 with seen true gives
		// 0, an online open then makes it 1, and two more online opens reach 3 again.
		if (themePreviewSeen && themePreviewCount >= 3) {
			themePreviewCount = 0;
			themePreviewSeen = false;
		}

		// Offline opens do not move the counter, so the ad is only armed by opens that could
		// actually fetch it.
		if (isNetworkAvailable()) {
			themePreviewCount++;
		}

		// The flag waits for an ad only while onResume still loads one, at most four in all.
		if (themePreviewCount >= 3 && themeSeenCount < 4) {
			shouldLoadAd = true;
		}

		// Persists the counter and flag before any ad is requested; theme_seen_count is left for
		// onResume to write.
		editor.putInt("theme_preview_count", themePreviewCount);
		editor.putBoolean("theme_preview_seen", themePreviewSeen);
		editor.commit();

		interstitialAd = new InterstitialAd(this);
		interstitialAd.setAdUnitId("ca-app-pub-0000000000000000/0000000000");
		interstitialAd.setAdListener(new AdListener() {
			public void onAdLoaded() {
				Log.d("ADS", "loaded");

				// The ad shows only if the gate still holds, and at most four times in all, since
				// themeSeenCount only ever grows and onResume has already counted this ad. Setting
				// the count to 2 changes memory only, which keeps later resumes of this instance
				// from loading again.
				if (themePreviewCount >= 3 && themeSeenCount <= 4) {
					interstitialAd.show();
					shouldLoadAd = false;
					themePreviewCount = 2;
				}
			}

			public void onAdFailedToLoad(int errorCode) {
				String message = String.format("onAdFailedToLoad (%s)",
						getErrorReason(errorCode));
				Log.d("INTERSTITIAL", message);
				// No ad will come, so Up and Back leave again.
				shouldLoadAd = false;
			}

			public void onAdOpened() {
				super.onAdOpened();
				shouldLoadAd = false;
				Log.d("ADS", "opened");
			}

			public void onAdClosed() {
			}
		});

		mTypeface = Typeface.createFromAsset(getAssets(),
				"Montserrat-Regular_0.ttf");

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			// Converts 73 dp to pixels, rounded up, for the top padding; at density 2.0 that is
			// 146 px. This runs on the same API levels where the status bar is made translucent
			// below.
			int statusbarHeight = (int) Math.ceil(73 * getResources()
					.getDisplayMetrics().density);

			findViewById(R.id.mainLayout).setPadding(0, statusbarHeight, 0, 0);
		}

		// If the extra is absent, data stays null and the id path below must supply the theme.
		try {
			data = (Themes) getIntent().getSerializableExtra("data");
		} catch (Exception e) {
		}

		// Any failure in the lookup leaves dataTheme null, which selects the Themes-based adapter
		// and button behaviour.
		try {
			dataThemeId = getIntent().getStringExtra("data_theme");
			dataTheme = KeyboardThemeFactory.getSelectedKeyboardTheme(
					getApplicationContext(), dataThemeId);
		} catch (Exception e) {
			e.printStackTrace();
		}

		// Keeps only the screenshots the theme reports, in order 1 to 5. The size of this list is
		// the page count of MainThemeAdapter.
		if (dataTheme != null) {
			listDrawable = new ArrayList<Drawable>();

			final KeyboardTheme theme = dataTheme;

			if (theme.hasScreenshot1()) {
				listDrawable.add(theme.getScreenshot1());
			}

			if (theme.hasScreenshot2()) {
				listDrawable.add(theme.getScreenshot2());
			}

			if (theme.hasScreenshot3()) {
				listDrawable.add(theme.getScreenshot3());
			}

			if (theme.hasScreenshot4()) {
				listDrawable.add(theme.getScreenshot4());
			}

			if (theme.hasScreenshot5()) {
				listDrawable.add(theme.getScreenshot5());
			}
		}

		mViewPager = (ViewPager) findViewById(R.id.viewPager);

		// Without a resolved theme this path reads data, so one of the two extras has to be
		// present.
		if (dataTheme == null) {
			setTitle(data.getTitle());

			mAdapter = new MainAdapter();
			mViewPager.setAdapter(mAdapter);

		} else {

			setTitle(dataTheme.getName());
			mAdapterTheme = new MainThemeAdapter();
			mViewPager.setAdapter(mAdapterTheme);
		}

		// The indicator is bound after the adapter is set so it can read the page count.
		mIndicator = (CirclePageIndicator) findViewById(R.id.indicator);
		mIndicator.setViewPager(mViewPager);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
			setTranslucentStatus(true);
		}

		SystemBarTintManager tintManager = new SystemBarTintManager(this);
		tintManager.setStatusBarTintEnabled(true);
		tintManager.setNavigationBarTintEnabled(true);
		tintManager.setStatusBarTintResource(R.color.statusbar_bg);

		mTypeface = Typeface.createFromAsset(getAssets(),
				"Montserrat-Regular_0.ttf");

		final ActionBar actionBar = getSupportActionBar();
		actionBar.setDisplayHomeAsUpEnabled(true);
		actionBar.setDisplayShowTitleEnabled(true);
		actionBar.setDisplayShowHomeEnabled(true);
		actionBar.setBackgroundDrawable(new ColorDrawable(getResources()
				.getColor(R.color.actionbar_bg)));

		btnDownload = (Button) findViewById(R.id.downloadButton);
		btnDownload.setOnClickListener(this);
		btnDownload.setTypeface(mTypeface);

		// For a local theme, the button is hidden when that theme is already current and
		// relabelled to activate it otherwise. On the Themes path, the button keeps its layout
		// look and opens the store.
		if (dataTheme != null) {
			if (KeyboardThemeFactory.getCurrentKeyboardTheme(
					getApplicationContext()).getId().equals(dataThemeId)) {
				btnDownload.setVisibility(View.INVISIBLE);
			} else {
				btnDownload.setVisibility(View.VISIBLE);
				btnDownload.setBackgroundResource(R.drawable.btn_makeactive);
				btnDownload.setText("Activate theme");
			}
		}
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Swallows the hardware Menu key so no options menu opens.
		if (keyCode == KeyEvent.KEYCODE_MENU) {
			return true;
		}

		return super.onKeyDown(keyCode, event);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Same gate as onCreate, checked on every return to the foreground. Each pass counts one
		// ad attempt, so seen count 3 becomes 4, and after that later resumes fail the gate.
		if (themePreviewCount >= 3 && themeSeenCount < 4) {
			themeSeenCount++;
			editor.putBoolean("theme_preview_seen", true);
			editor.putInt("theme_seen_count", themeSeenCount);
			editor.commit();

			// ads_type steps 0, 1, 2, 3 and wraps to 0 on each attempt; a stored 3 becomes 4 and
			// is written back as 0.
			int addType = sp.getInt("ads_type", 0);
			loadInterstitial();
			addType++;
			if (addType == 4) {
				addType = 0;
			}
			editor.putInt("ads_type", addType);
			editor.commit();
		}

	}

	@Override
	protected void onStart() {
		super.onStart();

		FlurryAgent.onStartSession(this, Util.FLURRY);
	}

	@Override
	protected void onStop() {
		super.onStop();

		FlurryAgent.onEndSession(this);
	}

	/**
	 * Turns the four known AdMob error codes into text for the log; any other code yields an empty
	 * string.
	 */
	private String getErrorReason(int errorCode) {
		String errorReason = "";
		switch (errorCode) {
		case AdRequest.ERROR_CODE_INTERNAL_ERROR:
			errorReason = "Internal error";
			break;
		case AdRequest.ERROR_CODE_INVALID_REQUEST:
			errorReason = "Invalid request";
			break;
		case AdRequest.ERROR_CODE_NETWORK_ERROR:
			errorReason = "Network Error";
			break;
		case AdRequest.ERROR_CODE_NO_FILL:
			errorReason = "No fill";
			break;
		}
		return errorReason;
	}

	/**
	 * True only when an active network exists and is fully connected. This is stricter than
	 * isOnline, which also accepts connecting.
	 */
	private boolean isNetworkAvailable() {
		ConnectivityManager connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager
				.getActiveNetworkInfo();
		return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}

	/**
	 * Marks the emulator as a test device. The outcome arrives on the listener attached in
	 * onCreate.
	 */
	public void loadInterstitial() {
		AdRequest adRequest = new AdRequest.Builder()
				.addTestDevice(AdRequest.DEVICE_ID_EMULATOR).build();

		interstitialAd.loadAd(adRequest);
	}

	@TargetApi(Build.VERSION_CODES.KITKAT)
	private void setTranslucentStatus(boolean on) {
		Window win = getWindow();
		WindowManager.LayoutParams winParams = win.getAttributes();
		final int bits = WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS;
		if (on) {
			winParams.flags |= bits;
		} else {
			winParams.flags &= ~bits;
		}
		win.setAttributes(winParams);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		boolean result = false;

		// Only the Up button is handled here; every other item falls through to the superclass.
		switch (item.getItemId()) {
		case android.R.id.home:
			// While an ad is still expected, Up is consumed without leaving. shouldLoadAd clears
			// once the ad loads, opens or fails to load.
			if (!shouldLoadAd) {
				finish();
			}

			result = true;
			break;
		}

		if (!result) {
			result = super.onOptionsItemSelected(item);
		}

		return result;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.downloadButton:
			// On the Themes path the store link is opened. Otherwise the theme id is saved under
			// the keyboard theme setting and committed, and the app's preference listener is then
			// called directly with the same key before the screen closes.
			if (dataTheme == null) {

				Log.d("DOWNLOAD", data.getStore_link());

				OpenAppMarket.openOnSamsungMarket(this, data.getStore_link());
			} else {
				final SharedPreferences sharedPref = PreferenceManager
						.getDefaultSharedPreferences(getApplicationContext());
				final SharedPreferences.Editor editor = sharedPref.edit();

				editor.putString(
						getString(R.string.settings_key_keyboard_theme_key),
						dataTheme.getId());
				editor.commit();

				KPlusApp.app.onSharedPreferenceChanged(sharedPref,
						getString(R.string.settings_key_keyboard_theme_key));
				finish();
			}
			break;
		}
	}

	/**
	 * One page per URL in data.getScreens(). Picasso shows a placeholder until each image arrives.
	 */
	private class MainAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View v = getLayoutInflater().inflate(R.layout.pager_preview_layout,
					null);
			ImageView img = (ImageView) v.findViewById(R.id.imageView);
			Picasso.with(ThemePreviewActivity.this)
					.load(data.getScreens()[position])
					.placeholder(R.drawable.placeholder).into(img);
			view.addView(v, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return data.getScreens().length;
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			// The page view itself is the key returned by instantiateItem, so identity comparison
			// matches pages.
			return view == object;
		}

	}

	/**
	 * Pages come from the drawables gathered in onCreate, and position indexes straight into
	 * listDrawable.
	 */
	private class MainThemeAdapter extends PagerAdapter {

		@Override
		public Object instantiateItem(ViewGroup view, int position) {
			View v = getLayoutInflater().inflate(R.layout.pager_preview_layout,
					null);

			ImageView img = (ImageView) v.findViewById(R.id.imageView);
			img.setImageDrawable(listDrawable.get(position));

			view.addView(v, ViewGroup.LayoutParams.MATCH_PARENT,
					ViewGroup.LayoutParams.MATCH_PARENT);
			return v;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public int getCount() {
			return listDrawable.size();
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}

	private Typeface mTypeface;

	private CirclePageIndicator mIndicator;

	private MainAdapter mAdapter;
	private MainThemeAdapter mAdapterTheme;

	private Themes data;
	private List<Drawable> listDrawable;
	private KeyboardTheme dataTheme;
	private String dataThemeId;
	private Button btnDownload;

	// Back is ignored while an interstitial is pending and the device is online
	@Override
	public void onBackPressed() {
		if (!shouldLoadAd) {
			super.onBackPressed();
		} else {
			// Uses isOnline, so a device that is still connecting also counts as online and keeps
			// Back held.
			if (!isOnline()) {
				super.onBackPressed();
			}
		}
	}

	/**
	 * Returns false when there is no active network; the null info throws inside the try, and the
	 * catch leaves result false.
	 */
	private boolean isOnline() {

		boolean result = false;

		try {

			ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo netInfo = cm.getActiveNetworkInfo();
			result = netInfo.isConnectedOrConnecting();

		} catch (Exception ex) {

		}

		return result;
	}

}
