package com.talnerix.keyboardplussamsung.ui.activities;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.widget.Button;

import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.ui.fragments.AllThemeFragment;
import com.talnerix.keyboardplussamsung.ui.fragments.FeaturedThemeFragment;
import com.talnerix.keyboardplussamsung.ui.fragments.InstalledFragment;
import com.talnerix.keyboardplussamsung.utils.Log;

/**
 * The theme manager: tabs Featured, All (themes from the themes server) and Installed (themes on the
 * device). Started by the keyboard's theme key, the wizard, the settings, the launcher (extras
 * "installed", "theme_name", "theme_type"), push messages and the rate notification
 * ("notification_received").
 */
public class ThemeActivity extends ActionBarActivity implements View.OnClickListener {

    private static final String TAG = "ThemeActivity";

    private static final int TAB_FEATURED = 0;
    private static final int TAB_ALL = 1;
    private static final int TAB_INSTALLED = 2;

    /** Set by FeaturedThemeFragment on resume, read by AllThemeFragment. */
    public static boolean featuredSeen;
    /** Set by AllThemeFragment on resume, read by FeaturedThemeFragment. */
    public static boolean allSeen;
    /** The "theme_type" extra of the start; at 2 InstalledFragment opens no preview by itself. */
    public static int themeType;

    private ViewPager mViewPager;
    private Button[] mTabs;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // A new theme manager starts with neither list seen: the fragments set these again on resume
        featuredSeen = false;
        allSeen = false;

        Intent intent = getIntent();
        themeType = intent.getIntExtra("theme_type", 0);
        String themeName = intent.getStringExtra("theme_name");
        boolean installed = intent.getBooleanExtra("installed", false);
        Log.d(TAG, "installed " + installed + " theme " + themeName + " type " + themeType);

        // The header of the layout draws the title and the tabs
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null)
            actionBar.hide();

        setContentView(R.layout.activity_theme);

        mViewPager = (ViewPager) findViewById(R.id.themePager);
        // From API 19 the fragments leave the header's 121dp free themselves
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT)
            mViewPager.setPadding(0, (int) Math.ceil(121 * getResources().getDisplayMetrics().density), 0, 0);
        mViewPager.setAdapter(new ThemePagerAdapter(themeName));
        // All three fragments stay alive, as each loads its list once and keeps it
        mViewPager.setOffscreenPageLimit(2);
        mViewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                selectTab(position);
            }
        });

        mTabs = new Button[]{(Button) findViewById(R.id.tabFeatured), (Button) findViewById(R.id.tabAll),
                (Button) findViewById(R.id.tabInstalled)};
        for (Button tab : mTabs)
            tab.setOnClickListener(this);

        // "installed" opens on the installed themes
        int first = installed ? TAB_INSTALLED : TAB_FEATURED;
        mViewPager.setCurrentItem(first, false);
        selectTab(first);

        // The rate notification opens the rate screen, unless the user already rated or declined
        if (savedInstanceState == null && intent.getBooleanExtra("notification_received", false)) {
            SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(this);
            if (!sp.getBoolean("alert_rate", false))
                startActivity(new Intent(this, KRateActivity.class));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tabFeatured:
                mViewPager.setCurrentItem(TAB_FEATURED);
                break;
            case R.id.tabAll:
                mViewPager.setCurrentItem(TAB_ALL);
                break;
            case R.id.tabInstalled:
                mViewPager.setCurrentItem(TAB_INSTALLED);
                break;
        }
    }

    private void selectTab(int position) {
        for (int i = 0; i < mTabs.length; i++)
            mTabs[i].setSelected(i == position);
    }

    private class ThemePagerAdapter extends FragmentPagerAdapter {

        private final String mThemeName;

        ThemePagerAdapter(String themeName) {
            super(getSupportFragmentManager());
            mThemeName = themeName;
        }

        @Override
        public Fragment getItem(int position) {
            switch (position) {
                case TAB_FEATURED:
                    return FeaturedThemeFragment.newInstance();
                case TAB_ALL:
                    return AllThemeFragment.newInstance();
                default:
                    return InstalledFragment.newInstance(mThemeName);
            }
        }

        @Override
        public int getCount() {
            return 3;
        }
    }
}
