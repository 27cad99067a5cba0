/*
 * Sets up the keyboard app once per process and holds state shared through static fields. onCreate
 * publishes the instance, builds the FrankenRobot from a resource mapping, creates the
 * Configuration, registers for preference changes and asks the FrankenRobot for the DeviceSpecific
 * implementation. The static getters return null until onCreate has run. Preference changes reach
 * the Configuration before the launcher setting is applied, and analytics trackers are created
 * lazily per TrackerName.
 */
package com.talnerix.keyboardplussamsung;

import android.app.Application;
import android.content.ComponentName;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.talnerix.keyboardplussamsung.devicespecific.DeviceSpecific;
import com.talnerix.keyboardplussamsung.ui.activities.LauncherActivity;
import com.talnerix.keyboardplussamsung.utils.Log;

import java.util.Arrays;
import java.util.HashMap;
import java.util.List;

import net.evendanan.frankenrobot.Diagram;
import net.evendanan.frankenrobot.FrankenRobot;
import net.evendanan.frankenrobot.Lab;

public class KPlusApp extends Application implements SharedPreferences.OnSharedPreferenceChangeListener {
    private static final String TAG = "KPlus_APP";

    public static KPlusApp app;

    private static FrankenRobot msFrank;
    private static Configuration msConfig;
    private static DeviceSpecific msDeviceSpecific;

    public static boolean closeApp = true;
    /**
     * GCMIntentService sets this to true on a type 1 push message.
     */
    public static boolean newThemes = false;

    public static boolean hasCustomEmoji;

    public static int emojiFontColor;
    public static Typeface customTypeface;
    public static Drawable keyTopNav, keyNormal, keyTopRow, keyFunctional, keyAction, keySym, keyAbc, keySpace, emojiBackground, quickButton1, quickButton2, quickButton3;
    public static Drawable backSpace;
    public static Drawable quickBackround, quickCheck1, quickCheck2, quickCheck3, quickCheck4;

    public static HashMap<String, String> soundMap;

    public static List<String> colorList;
    public static Typeface selectedTypeface;


    public enum TrackerName {
        APP_TRACKER,
        GLOBAL_TRACKER,
        ECOMMERCE_TRACKER,
    }

    public static int colorPosition = 0, quickFontColor, quickTitle, quickSummary, quickDivider;

    @Override
    public void onCreate() {
        super.onCreate();

        app = this;
        selectedTypeface = Typeface.DEFAULT;

        Log.d(TAG, "** Starting application in DEBUG mode.");

        // Must come before the embody call below, which asks this FrankenRobot for the
        // DeviceSpecific implementation.
        msFrank = Lab.build(getApplicationContext(), R.array.frankenrobot_interfaces_mapping);
        msConfig = new ConfigurationImpl(this);

        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(getApplicationContext());
        // Registered after msConfig is set, since onSharedPreferenceChanged casts and calls it.
        sp.registerOnSharedPreferenceChangeListener(this);

        msDeviceSpecific = msFrank.embody(new Diagram<DeviceSpecific>() {});

        Log.i(TAG, "Loaded DeviceSpecific " + msDeviceSpecific.getApiLevel() + " concrete class " + msDeviceSpecific.getClass().getName());

        // Maps each sound name to "0" for Default, "1" for Randomize, or a path under raw/ for a
        // bundled file.
        soundMap = new HashMap<String, String>();
        soundMap.put("Default", "0");
        soundMap.put("Randomize", "1");
        soundMap.put("Boop", "raw/boop.mp3");
        soundMap.put("Clack", "raw/clack.mp3");
        soundMap.put("Clank", "raw/clank.mp3");
        soundMap.put("Crunch", "raw/crunch.mp3");
        soundMap.put("Crystal", "raw/crystal.mp3");
        soundMap.put("Hiss", "raw/hiss.mp3");
        soundMap.put("Imagination", "raw/imagination.mp3");
        soundMap.put("Level up!", "raw/level_up.mp3");
        soundMap.put("Mechanical 1", "raw/mechanical_1.mp3");
        soundMap.put("Mechanical 2", "raw/mechanical_2.mp3");
        soundMap.put("Mechanical 3", "raw/mechanical_3.mp3");
        soundMap.put("Pat", "raw/pat.mp3");
        soundMap.put("Pop", "raw/pop.mp3");
        soundMap.put("Smash", "raw/smash.mp3");
        soundMap.put("Soft Click", "raw/soft_click.mp3");
        soundMap.put("Spaceship", "raw/spaceship.mp3");
        soundMap.put("Tap", "raw/tap.mp3");

        // Arrays.asList gives a fixed-size list, so add and remove throw.
        colorList = Arrays.asList(getResources().getStringArray(R.array.color_array));

    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        // Only requests a collection, which the runtime may skip.
        System.gc();
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        ((ConfigurationImpl) msConfig).onSharedPreferenceChanged(sharedPreferences, key);
        // The Configuration sees every change first. Only the show-settings-app key then enables
        // or disables LauncherActivity, and DONT_KILL_APP keeps the process running.
        if (key.equals(getString(R.string.settings_key_show_settings_app))) {
            PackageManager packageManager = getPackageManager();
            boolean showApp = sharedPreferences.getBoolean(key, getResources().getBoolean(R.bool.settings_default_show_settings_app));
            packageManager.setComponentEnabledSetting(new ComponentName(getApplicationContext(), LauncherActivity.class), (showApp ? PackageManager.COMPONENT_ENABLED_STATE_ENABLED : PackageManager.COMPONENT_ENABLED_STATE_DISABLED), PackageManager.DONT_KILL_APP);
        }
    }

    public static Configuration getConfig() {
        return msConfig;
    }

    static public DeviceSpecific getDeviceSpecific() {
        return msDeviceSpecific;
    }

    static public FrankenRobot getFrankenRobot() {
        return msFrank;
    }

    HashMap<TrackerName, Tracker> mTrackers = new HashMap<TrackerName, Tracker>();

    /**
     * Builds each tracker once and caches it by name. synchronized keeps concurrent first calls
     * from building two trackers for one name. APP_TRACKER uses PROPERTY_ID, GLOBAL_TRACKER the
     * global XML config, and any other name the ecommerce XML.
     */
    synchronized public Tracker getTracker(TrackerName trackerId) {
        if (!mTrackers.containsKey(trackerId)) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            Tracker t;

            if (trackerId == TrackerName.APP_TRACKER) {
                t = analytics.newTracker(PROPERTY_ID);
            } else if (trackerId == TrackerName.GLOBAL_TRACKER) {
                t = analytics.newTracker(R.xml.global_tracker);
            } else {
                t = analytics.newTracker(R.xml.ecommerce_tracker);
            }
            mTrackers.put(trackerId, t);
        }
        return mTrackers.get(trackerId);
    }

    /**
     * As an instance field it is set at construction, before getTracker can run.
     */
    private final String PROPERTY_ID = "UA-XXXXXXXX-X";
}
