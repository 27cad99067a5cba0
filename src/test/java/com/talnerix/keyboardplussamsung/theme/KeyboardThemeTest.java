/*
 * Exercises theme, font and emoji selection through the app's static KPlusApp fields. Tests
 * install a prebuilt theme package into Robolectric's package manager and drive the settings
 * activities by clicking list rows. They then read the KPlusApp fields or draw the keyboard view
 * to a bitmap. Choices are kept in the default shared preferences, and applyCurrentKeyboardTheme
 * sets the KPlusApp fields from what is stored, so tests write preferences first and apply second.
 */
package com.talnerix.keyboardplussamsung.theme;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageParser;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.View;
import android.widget.Adapter;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.talnerix.keyboardplussamsung.ImeTestSupport;
import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.keyboards.Keyboard;
import com.talnerix.keyboardplussamsung.ui.activities.ChangeFontActivity;
import com.talnerix.keyboardplussamsung.ui.activities.KEmojiSelectActivity;
import com.talnerix.keyboardplussamsung.ui.activities.ThemeActivity;
import com.talnerix.keyboardplussamsung.ui.activities.ThemePreviewActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowTypeface;
import org.robolectric.shadow.api.Shadow;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class KeyboardThemeTest {
    /**
     * Theme id that is current when none or an unknown one is stored.
     */
    private static final String DEFAULT = "ac8ea510-ca66-11e1-9b23-0800200c9a66";
    /**
     * Built-in dark theme id; its normal key fill is 0xFF37474F in the asserts below.
     */
    private static final String DARK = "ac8ea510-ca66-11e1-9b23-0800200c9a100";
    // declared by src/test/theme-package (theme-package.apk)
    private static final String PACKAGE = "com.example.kplustheme";
    /**
     * Theme id the package declares, stored in preferences to select it.
     */
    private static final String EXAMPLE = "example-green-theme";
    /**
     * Emoji pack id from the package, saved under current_kplus_emoji when its row is clicked.
     */
    private static final String EMOJI = "3468e270-7a77-4c2d-908e-1190948a22120001-emoji";

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    /** Installs the theme package on the device, as the system does from its manifest. */
    public static void installThemePackage(Application app) throws Exception {
        // The package file is a test resource on the class path; toURI turns its URL into a file
        // path.
        File apk = new File(KeyboardThemeTest.class.getClassLoader().getResource("theme-package.apk").toURI());
        PackageParser.Package p = new PackageParser().parsePackage(apk, 0);
        // Both source paths point at the test file so the package's resources can be read from it.
        p.applicationInfo.sourceDir = p.applicationInfo.publicSourceDir = apk.getPath();
        shadowOf(app.getPackageManager()).addPackageInternal(p);
    }

    /**
     * Renders each row with a fresh view and reads its text1 label, or title when the row has no
     * text1, so it serves the different list layouts of the screens below.
     */
    private static List<String> rows(AdapterView<?> list) {
        List<String> texts = new ArrayList<String>();
        Adapter adapter = list.getAdapter();
        for (int i = 0; i < adapter.getCount(); i++) {
            View row = adapter.getView(i, null, list);
            TextView text = (TextView) row.findViewById(R.id.text1);
            texts.add((text != null ? text : (TextView) row.findViewById(R.id.title)).getText().toString());
        }
        return texts;
    }

    private static int color(Drawable stateList) {
        // Assumes the state list's current drawable is a GradientDrawable and returns its default
        // fill color.
        return ((GradientDrawable) stateList.getCurrent()).getColor().getDefaultColor();
    }

    private static String fontOf(Typeface typeface) {
        // Family name the shadow recorded for the typeface, such as Montserrat-Bold_0.ttf once the
        // package font is chosen.
        return ((ShadowTypeface) Shadow.extract(typeface)).getFontDescription().getFamilyName();
    }

    private static int pixelOf(ImeTestSupport s, Keyboard.Key key) {
        Bitmap b = Bitmap.createBitmap(s.view.getWidth(), s.view.getHeight(), Bitmap.Config.ARGB_8888);
        s.view.draw(new Canvas(b));
        // Samples a fifth of the way into the key from its top-left corner, shifted by the view's
        // padding, so the pixel lies inside the key.
        return b.getPixel(s.view.getPaddingLeft() + key.x + key.width / 5, s.view.getPaddingTop() + key.y + key.height / 5);
    }

    /**
     * NATIVE graphics make view.draw produce real pixels for pixelOf.
     */
    @Test
    @GraphicsMode(GraphicsMode.Mode.NATIVE)
    public void activatingTheOtherThemeRedrawsKeysAndQuickSettings() {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        assertEquals(0xFFECEFF1, pixelOf(s, s.key('a')));

        // Opens the preview of DARK and presses its download button, which makes it current, as
        // the redrawn key shows.
        Intent preview = new Intent(app, ThemePreviewActivity.class).putExtra("data_theme", DARK);
        Robolectric.buildActivity(ThemePreviewActivity.class, preview).setup().get()
                .findViewById(R.id.downloadButton).performClick();
        // Runs the work the click posted, then lays the view out again so it draws with the new
        // theme.
        shadowOf(Looper.getMainLooper()).idle();
        s.layout();
        assertEquals(0xFF37474F, pixelOf(s, s.key('a')));

        // The -304 quick tab opens the quick settings popup, read back as the latest popup window.
        s.tap(-304);
        PopupWindow quick = shadowOf(app).getLatestPopupWindow();
        assertEquals(0xFFFF9800, ((TextView) quick.getContentView().findViewById(R.id.title)).getCurrentTextColor());
        // the dark theme's show-hint default
        assertFalse(((CheckBox) quick.getContentView().findViewById(R.id.checkBox2)).isChecked());
    }

    @Test
    public void fontScreenListsTheFontsAndKeepsTheChoice() throws Exception {
        installThemePackage(app);
        ChangeFontActivity screen = Robolectric.buildActivity(ChangeFontActivity.class).setup().get();
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.listView);
        List<String> rows = rows(list);
        // Four rows: the theme font, the system default, the package's font, and a last row whose
        // font cannot be loaded.
        assertEquals(4, rows.size());
        assertEquals("Montserrat Regular[theme font]", rows.get(0));
        assertEquals("Default System Font", rows.get(1));
        assertEquals("Example Font[Example Green]", rows.get(2));
        // a font that cannot be loaded gives the default one
        shadowOf(list).performItemClick(3);
        assertEquals(Typeface.DEFAULT, KPlusApp.selectedTypeface);

        shadowOf(list).performItemClick(2);
        // Choosing the package font stores its theme id, turns the theme-font flag on and loads
        // the face from the package.
        assertEquals(EXAMPLE, sp.getString("custom_font_id", ""));
        assertTrue(sp.getBoolean(app.getString(R.string.settings_theme_font), false));
        assertEquals("Montserrat-Bold_0.ttf", fontOf(KPlusApp.selectedTypeface));
        // the keyboard view applies the theme when rebuilt: the chosen font stays
        KeyboardThemeFactory.applyCurrentKeyboardTheme(app);
        assertEquals("Montserrat-Bold_0.ttf", fontOf(KPlusApp.selectedTypeface));

        shadowOf(list).performItemClick(1);
        // Row 1, the system font, turns the flag off, and applying the theme again keeps
        // Typeface.DEFAULT.
        assertFalse(sp.getBoolean(app.getString(R.string.settings_theme_font), true));
        assertEquals(Typeface.DEFAULT, KPlusApp.selectedTypeface);
        KeyboardThemeFactory.applyCurrentKeyboardTheme(app);
        assertEquals(Typeface.DEFAULT, KPlusApp.selectedTypeface);
    }

    @Test
    public void emojiScreenListsInstalledPacksAndOpensTheStoreForOthers() throws Exception {
        installThemePackage(app);
        KEmojiSelectActivity screen = Robolectric.buildActivity(KEmojiSelectActivity.class).setup().get();
        AdapterView<?> list = (AdapterView<?>) screen.findViewById(R.id.emojiListView);
        List<String> rows = rows(list);
        // Only the built-in default and the installed pack are listed.
        assertEquals(2, rows.size());
        assertEquals("Default", rows.get(0));
        assertEquals("Color Emoji", rows.get(1));

        shadowOf(list).performItemClick(1);
        assertEquals(EMOJI, sp.getString("current_kplus_emoji", "default"));

        // c3 starts an ACTION_VIEW intent for the store listing and leaves the chosen pack as it
        // was.
        screen.findViewById(R.id.c3).performClick();
        Intent store = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertTrue(store.getDataString().endsWith("com.keyboard.plus.emoji.keyboardplus.samsung"));
        assertEquals(EMOJI, sp.getString("current_kplus_emoji", "default"));
    }

    @Test
    public void installedThemePackageIsListedUntilRemoved() throws Exception {
        // AsyncTask work runs at once on the calling thread, so the lists fill without a
        // background thread.
        ShadowPausedAsyncTask.overrideExecutor(new java.util.concurrent.Executor() {
            public void execute(Runnable r) {
                r.run();
            }
        });
        // the themes server passed its bundle check earlier
        sp.edit().putString("local_themes", "{\"" + EXAMPLE + "\":true}").commit();
        installThemePackage(app);
        ThemeActivity manager = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        // Switches to the installed tab; idling the looper delivers the results to the grid.
        manager.findViewById(R.id.tabInstalled).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        AdapterView<?> installed = (AdapterView<?>) manager.findViewById(R.id.installed_grid_view);
        assertTrue(rows(installed).contains("Example Green"));
        // The package's emoji pack is not listed among the themes.
        assertFalse(rows(installed).contains("Color Emoji"));

        // Once the package is removed, a fresh activity lists two themes without Example Green,
        // and the emoji screen keeps only its default row.
        shadowOf(app.getPackageManager()).deletePackage(PACKAGE);
        manager = Robolectric.buildActivity(ThemeActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        installed = (AdapterView<?>) manager.findViewById(R.id.installed_grid_view);
        assertEquals(2, rows(installed).size());
        assertFalse(rows(installed).contains("Example Green"));
        AdapterView<?> emoji = (AdapterView<?>) Robolectric.buildActivity(KEmojiSelectActivity.class).setup().get()
                .findViewById(R.id.emojiListView);
        assertEquals(1, emoji.getAdapter().getCount());
    }

    @Test
    public void currentThemeIsTheStoredOneOrTheDefault() {
        String key = app.getString(R.string.settings_key_keyboard_theme_key);
        // With nothing stored, the default theme is current; an unknown id falls back to it as
        // well.
        assertEquals(DEFAULT, KeyboardThemeFactory.getCurrentKeyboardTheme(app).getId());
        sp.edit().putString(key, DARK).commit();
        assertEquals(DARK, KeyboardThemeFactory.getCurrentKeyboardTheme(app).getId());
        // Applying DARK makes the normal key fill 0xFF37474F; the fallback restores 0xFFECEFF1.
        assertEquals(0xFF37474F, color(applied()));
        sp.edit().putString(key, "no-such-theme").commit();
        assertEquals(DEFAULT, KeyboardThemeFactory.getCurrentKeyboardTheme(app).getId());
        assertEquals(0xFFECEFF1, color(applied()));
    }

    /**
     * Applies the stored theme and returns the normal key drawable it set.
     */
    private Drawable applied() {
        KeyboardThemeFactory.applyCurrentKeyboardTheme(app);
        return KPlusApp.keyNormal;
    }

    // the package's attributes have other ids than the keyboard's: they are mapped by name
    @Test
    public void themePackageAttributesAreMappedByName() throws Exception {
        installThemePackage(app);
        // applied: what the package declares is its own, what it lacks stays the default theme's
        sp.edit().putString(app.getString(R.string.settings_key_keyboard_theme_key), EXAMPLE).commit();
        // applyCurrentKeyboardTheme returns the theme it applied, so its colors can be read
        // directly.
        KeyboardTheme applied = KeyboardThemeFactory.applyCurrentKeyboardTheme(app);
        assertEquals(EXAMPLE, applied.getId());
        assertEquals(0xFF1B5E20, applied.getKeyTextColor());
        assertEquals(0xFF607D8B, applied.getHintTextColor());
        // The key fills, quick title and custom typeface come from the package's attributes once
        // mapped by name.
        assertEquals(0xFFA5D6A7, color(KPlusApp.keyNormal));
        assertEquals(0xFF1E88E5, color(KPlusApp.keyAction));
        assertEquals(0xFF33691E, KPlusApp.quickTitle);
        assertEquals("Montserrat-Bold_0.ttf", fontOf(KPlusApp.customTypeface));
    }
}
