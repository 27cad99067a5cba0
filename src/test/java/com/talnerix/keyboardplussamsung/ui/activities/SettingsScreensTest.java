/*
 * Opens the settings screen and the screens it leads to under Robolectric, and checks that taps
 * store the preference values the keyboard reads and that a keyboard bound through ImeTestSupport
 * acts on them. The tall w400dp-h3000dp qualifier lets every settings row lay out at once, so
 * row() can find them among the list's children. SoundShadow stands in for
 * AudioManager.playSoundEffect and keeps the last key-sound volume, so sound intensity can be
 * checked after a key is typed. Screens opened by a tap are checked through the intents the
 * application recorded, read one at a time with nextStarted.
 */
package com.talnerix.keyboardplussamsung.ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Looper;
import android.os.SystemClock;
import android.os.Vibrator;
import android.preference.PreferenceManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CheckBox;
import android.widget.CheckedTextView;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;

import org.robolectric.RuntimeEnvironment;

import com.talnerix.keyboardplussamsung.ImeTestSupport;
import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.KPlusInputMethodService;
import com.talnerix.keyboardplussamsung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

/** The settings screen and the screens it opens. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h3000dp", shadows = SettingsScreensTest.SoundShadow.class)
public class SettingsScreensTest {

    /** Records the volume of the last key sound. */
    @Implements(AudioManager.class)
    public static class SoundShadow extends ShadowAudioManager {
        /**
         * Static, so tests read it without the shadow instance; each key sound overwrites it.
         */
        static float volume;

        @Implementation
        protected void playSoundEffect(int effect, float v) {
            volume = v;
        }
    }

    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(app);

    private <T extends Activity> T open(Class<T> screen) {
        // setup runs create, start and resume, so the screen is visible and laid out.
        return Robolectric.buildActivity(screen, new Intent(app, screen)).setup().get();
    }

    private String nextStarted() {
        Intent i = shadowOf(app).getNextStartedActivity();
        // Gives the class name for explicit intents and the action for implicit ones such as
        // settings, or null when nothing started, so one assert handles either.
        return i == null ? null : i.getComponent() != null ? i.getComponent().getClassName() : i.getAction();
    }

    private static void idle() {
        // Runs the main looper 100ms ahead so posted and briefly delayed work, such as list
        // relayout, is done.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    private String key(int id) {
        return app.getString(id);
    }

    /** The laid-out settings row with this title, or null. */
    private static View row(ViewGroup list, String title) {
        // Idles first so the last click's changes are laid out; only children holding a button
        // count as rows, which skips other list children.
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            View v = list.getChildAt(i);
            TextView t = v.findViewById(R.id.title);
            if (v.findViewById(R.id.button) != null && title.contentEquals(t.getText())) return v;
        }
        return null;
    }

    /** A finger put down and lifted at this fraction of the slider's width. */
    private static void slide(SeekBar bar, float fraction) {
        long t = SystemClock.uptimeMillis();
        // Measures the touch point on the track between the paddings: width 400 with 20px on each
        // side and fraction 0.3 gives 20 + 0.3 × 360 = 128.
        float x = bar.getPaddingLeft() + fraction * (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight());
        float y = bar.getHeight() / 2f;
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
    }

    @Test
    public void settingsWriteWhatTheKeyboardReads() {
        // The service is registered as enabled and default before binding, so the keyboard acts as
        // the active input method.
        String imeId = new ComponentName(app, KPlusInputMethodService.class).flattenToShortString();
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ENABLED_INPUT_METHODS, imeId);
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.DEFAULT_INPUT_METHOD, imeId);
        ImeTestSupport kb = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        Activity a = Robolectric.buildActivity(GeneralSettingsActivity.class,
                new Intent(app, GeneralSettingsActivity.class).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)).setup().get();
        ViewGroup list = a.findViewById(R.id.listViewExpandable);

        // each toggle flips its box and its setting
        Object[][] toggles = {
                {"Add space automatically", key(R.string.settings_key_auto_space)},
                {"Automatically capitalize letters", "auto_caps"},
                {"Show key pop-ups", key(R.string.settings_key_key_press_shows_preview_popup)},
                {"Colorful key pop-ups", key(R.string.settings_key_rainbow)},
                {"Show symbols on keys", key(R.string.settings_key_show_hint_text_key)},
                {"Larger font", key(R.string.settings_key_use_big_text_size)},
                {"Sound on touch", key(R.string.settings_key_sound_on)},
                {"Vibration on touch", key(R.string.settings_key_vibrate_on)}};
        // Neither intensity row shows yet; they appear once the toggles below turn sound and
        // vibration on.
        assertNull(row(list, "Sound intensity"));
        assertNull(row(list, "Vibration intensity"));
        for (Object[] t : toggles) {
            View r = row(list, (String) t[0]);
            // Reading the box first keeps the loop independent of defaults, and using that value
            // as the fallback below fails the check if the tap wrote nothing.
            boolean was = ((CheckBox) r.findViewById(R.id.checkBox)).isChecked();
            r.findViewById(R.id.button).performClick();
            assertEquals(t[0].toString(), !was, sp.getBoolean((String) t[1], was));
            // The row is found again because the list may have rebuilt its children after the tap.
            assertEquals(!was, ((CheckBox) row(list, (String) t[0]).findViewById(R.id.checkBox)).isChecked());
        }

        // the keyboard reads them: auto space, auto caps (now off); the look: see KeyboardViewJobsTest
        assertEquals(sp.getBoolean(key(R.string.settings_key_auto_space), true), KPlusApp.getConfig().getAutoSpace());
        // Auto caps is now off, so a lone "h" stays lower case.
        kb.type("h");
        assertEquals("h", kb.text());

        // both sliders show now; each stores where the finger lifted, and a key press uses both
        SeekBar sound = row(list, "Sound intensity").findViewById(R.id.seekbar);
        slide(sound, 0.3f);
        assertEquals(sound.getProgress(), sp.getInt(key(R.string.settings_custom_sound_intensity), -1));
        // The loose bounds allow for how the touch point maps to a progress value.
        assertTrue(sound.getProgress() > 20 && sound.getProgress() < 40);
        SeekBar vibration = row(list, "Vibration intensity").findViewById(R.id.seekbar);
        slide(vibration, 0.5f);
        assertEquals(vibration.getProgress(), sp.getInt(key(R.string.settings_custom_vibrate_duration), -1));
        kb.type("i");
        // The key sound volume is expected to be the stored progress divided by 100.
        assertEquals(sound.getProgress() / 100f, SoundShadow.volume, 0.001f);
        // The vibration length in milliseconds is expected to equal the stored progress.
        assertEquals(vibration.getProgress(), shadowOf(kb.ime.getSystemService(Vibrator.class)).getMilliseconds());

        // a silent ringer mutes the key sound
        app.getSystemService(AudioManager.class).setRingerMode(AudioManager.RINGER_MODE_SILENT);
        // The broadcast tells the keyboard the ringer mode has changed.
        app.sendBroadcast(new Intent(AudioManager.RINGER_MODE_CHANGED_ACTION));
        idle();
        // Reset first, so after the key either no sound played or it played at volume 0.
        SoundShadow.volume = 0;
        kb.type("j");
        assertEquals(0f, SoundShadow.volume, 0f);

        // sound and vibration off hide their intensity rows
        row(list, "Sound on touch").findViewById(R.id.button).performClick();
        assertNull(row(list, "Sound intensity"));
        // Turning sound off hides only the sound slider; the vibration slider stays.
        assertNotNull(row(list, "Vibration intensity"));
        row(list, "Vibration on touch").findViewById(R.id.button).performClick();
        assertNull(row(list, "Vibration intensity"));

        // each arrow row opens its screen; e-mail and share go through choosers
        while (shadowOf(app).getNextStartedActivity() != null) ;
        Object[][] arrows = {
                {"Keyboard Language", KChangeLanguageActivity.class}, {"Theme Manager", ThemeActivity.class},
                {"Keyboard font", ChangeFontActivity.class}, {"Keyboard size", KChangeKeyboardSize.class},
                {"Emoji style", KEmojiSelectActivity.class}, {"Sound Gallery", KSoundGalleryActivity.class},
                {"Upgrade to full version", SubscribeActivity.class}, {"Frequently asked questions", KHelpActivity.class},
                {"About Keyboard Plus", AboutInfoActivity.class}};
        for (Object[] t : arrows) {
            View r = row(list, (String) t[0]);
            assertEquals(View.VISIBLE, r.findViewById(R.id.arrow).getVisibility());
            r.findViewById(R.id.button).performClick();
            assertEquals(((Class<?>) t[1]).getName(), nextStarted());
        }
        // These two open choosers: the outer action is ACTION_CHOOSER and the wrapped intent
        // carries the real action.
        Object[][] choosers = {{"Send us a message", Intent.ACTION_SENDTO}, {"Share Keyboard Plus", Intent.ACTION_SEND}};
        for (Object[] t : choosers) {
            row(list, (String) t[0]).findViewById(R.id.button).performClick();
            Intent chooser = shadowOf(app).getNextStartedActivity();
            assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
            assertEquals(t[1], chooser.<Intent>getParcelableExtra(Intent.EXTRA_INTENT).getAction());
        }
    }

    @Test
    public void languageIsStoredAndSetsTheLocale() {
        // Choosing a language changes the JVM default locale, so it is restored in the finally
        // block.
        Locale before = Locale.getDefault();
        try {
            // Hints off, so this choice also turns hints on and opens the language info screen.
            sp.edit().putBoolean(key(R.string.settings_key_show_hint_text_key), false).commit();
            Activity a = open(KChangeLanguageActivity.class);
            ListView list = a.findViewById(R.id.languageListView);
            // Korean is at adapter position 14.
            int korean = 14;
            assertEquals("Korean", list.getAdapter().getItem(korean));
            shadowOf(list).performItemClick(korean);
            assertEquals("Korean", sp.getString(key(R.string.settings_key_keyboard_language_key), null));
            assertEquals("ko", Locale.getDefault().getLanguage());
            assertEquals("ko", app.getResources().getConfiguration().locale.getLanguage());
            assertTrue(sp.getBoolean(key(R.string.settings_key_show_hint_text_key), false));
            assertEquals(KLanguageInfoActivity.class.getName(), nextStarted());
            idle();
            // A child index is its position minus the first visible position.
            assertTrue(((CheckedTextView) list.getChildAt(korean - list.getFirstVisiblePosition())).isChecked());
            // hints on now: the next choice opens no info screen
            shadowOf(list).performItemClick(0);
            // Position 0 sets English, and with hints already on no info screen opens.
            assertEquals("en", Locale.getDefault().getLanguage());
            assertNull(nextStarted());
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void sizeButtonsStoreTheirSize() {
        Activity a = open(KChangeKeyboardSize.class);
        // Each button's index is the size it stores: 0 small, 1 medium, 2 big.
        int[] buttons = {R.id.btnSmall, R.id.btnMedium, R.id.btnBig};
        assertTrue(a.findViewById(R.id.btnMedium).isSelected());
        // Going from big down to small moves the selection at each click, starting away from the
        // default medium.
        for (int size = 2; size >= 0; size--) {
            a.findViewById(buttons[size]).performClick();
            assertEquals(size, sp.getInt(key(R.string.settings_key_zoom_factor_keys), -1));
            for (int b = 0; b < 3; b++) {
                assertEquals(b == size, a.findViewById(buttons[b]).isSelected());
            }
        }
    }

    /**
     * Gallery rows are CheckedTextViews, matched by their text.
     */
    private CheckedTextView soundRow(ListView list, String name) {
        idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            CheckedTextView v = (CheckedTextView) list.getChildAt(i);
            if (name.contentEquals(v.getText())) return v;
        }
        return null;
    }

    @Test
    public void soundGalleryAndRandomizeInterval() throws Exception {
        Activity gallery = open(KSoundGalleryActivity.class);
        ListView list = gallery.findViewById(R.id.galleryListView);
        assertTrue(soundRow(list, "Default").isChecked());
        List<ShadowMediaPlayer> players = new ArrayList<ShadowMediaPlayer>();
        // Collects every player created from here on, so the first one's state can be checked
        // later.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // 14 is Pop's position, passed to the click listener.
        list.performItemClick(soundRow(list, "Pop"), 14, 0);
        assertEquals("raw/pop.mp3", sp.getString("custom_sound_id", null));
        assertTrue(soundRow(list, "Pop").isChecked());
        assertFalse(soundRow(list, "Default").isChecked());
        // the next tap's player replaces the first one, which is released
        list.performItemClick(soundRow(list, "Pop"), 14, 0);
        // The second tap's player replaces the first, which is released and ends in END.
        assertEquals(ShadowMediaPlayer.State.END, players.get(0).getState());
        // every bundled sound is there, stored so that openFd can play it
        for (String path : KPlusApp.soundMap.values()) {
            // Values of one character or less are skipped; every longer one must open through
            // openFd, which needs the asset stored uncompressed.
            if (path.length() > 1) assertTrue(path, app.getAssets().openFd(path).getLength() > 0);
        }

        // Randomize is stored as "1" and opens the interval screen for a result.
        list.performItemClick(soundRow(list, "Randomize"), 1, 0);
        assertEquals("1", sp.getString("custom_sound_id", null));
        Intent forResult = shadowOf(gallery).getNextStartedActivityForResult().intent;
        assertEquals(KRandomizeActivity.class.getName(), forResult.getComponent().getClassName());

        Activity interval = Robolectric.buildActivity(KRandomizeActivity.class, forResult).setup().get();
        EditText edit = interval.findViewById(R.id.edit);
        // An empty or zero interval is refused with a toast, the screen stays open and nothing is
        // stored.
        for (String refused : new String[]{"", "0"}) {
            edit.setText(refused);
            interval.findViewById(R.id.btnYes).performClick();
            assertFalse(interval.isFinishing());
            assertEquals("You must set a randomize interval!", ShadowToast.getTextOfLatestToast());
        }
        assertNull(sp.getString("randomizer_interval", null));
        edit.setText("15");
        interval.findViewById(R.id.btnYes).performClick();
        assertTrue(interval.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(interval).getResultCode());
        assertEquals("15", sp.getString("randomizer_interval", null));
        // Handing the result back marks Randomize as checked.
        shadowOf(gallery).receiveResult(forResult, Activity.RESULT_OK, null);
        assertTrue(soundRow(list, "Randomize").isChecked());
    }

    @Test
    public void rateYesLaterNever() {
        Activity rate = open(KRateActivity.class);
        rate.findViewById(R.id.btnYes).performClick();
        Intent store = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, store.getAction());
        assertEquals("market", store.getData().getScheme());
        assertTrue(sp.getBoolean("alert_rate", false));
        assertTrue(rate.isFinishing());

        // Removed so the rate question counts as unanswered again.
        sp.edit().remove("alert_rate").commit();
        // Preset so Later's reset is visible: counting is turned on and the key count goes back to
        // 0.
        KPlusInputMethodService.countKeysForSwipe = false;
        KPlusInputMethodService.keyCountSwipe = 120;
        rate = open(KRateActivity.class);
        rate.findViewById(R.id.btnLater).performClick();
        assertTrue(KPlusInputMethodService.countKeysForSwipe);
        assertEquals(0, KPlusInputMethodService.keyCountSwipe);
        // Later answers nothing, so the rate flag stays unset.
        assertFalse(sp.getBoolean("alert_rate", false));
        assertTrue(rate.isFinishing());

        rate = open(KRateActivity.class);
        rate.findViewById(R.id.btnNever).performClick();
        assertTrue(sp.getBoolean("alert_rate", false));
        assertNull(nextStarted());
        assertTrue(rate.isFinishing());
    }

    @Test
    public void subscribeAnswersUnpaid() {
        // Each plan item is chosen and then bought; the purchase answer is logged under the
        // "Purchase" tag.
        for (int item : new int[]{R.id.month, R.id.year}) {
            ShadowLog.clear();
            Activity a = open(SubscribeActivity.class);
            a.findViewById(item).performClick();
            a.findViewById(R.id.subscribe).performClick();
            idle();
            String answer = ShadowLog.getLogsForTag("Purchase").get(0).msg;
            assertTrue(answer, answer.contains(item == R.id.month ? "KEYBOARD_PLUS_MONTH" : "KEYBOARD_PLUS_YEAR"));
            // A success answer would hold this error-code line, and no subscription flag may be
            // stored.
            assertFalse(answer.contains("ErrorCode    : 0\n"));
            assertFalse(sp.contains("subscribed_to_no_ads"));
        }
    }

    @Test
    public void helpInfoLanguageInfoAbout() {
        Activity help = open(KHelpActivity.class);
        help.findViewById(R.id.settings).performClick();
        assertEquals(Settings.ACTION_SETTINGS, nextStarted());
        help.findViewById(R.id.close).performClick();
        assertTrue(help.isFinishing());

        // Both info screens show non-empty text and close on Yes.
        for (Class<? extends Activity> info : new Class[]{KInfoActivity.class, KLanguageInfoActivity.class}) {
            Activity a = open(info);
            assertTrue(((TextView) a.findViewById(R.id.rateText)).getText().length() > 0);
            a.findViewById(R.id.btnYes).performClick();
            assertTrue(a.isFinishing());
        }

        Activity about = open(AboutInfoActivity.class);
        String version = ((TextView) about.findViewById(R.id.about_app_version)).getText().toString();
        // The version line holds both the version name and the version code.
        assertTrue(version, version.contains("1.0.19") && version.contains("21"));
        String copyright = ((TextView) about.findViewById(R.id.about_copyright)).getText().toString();
        assertTrue(copyright.contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        about.findViewById(R.id.back_button).performClick();
        assertTrue(about.isFinishing());
    }
}
