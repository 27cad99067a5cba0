/*
 * Drives the keyboard service end to end under Robolectric. Each test binds the service to a text
 * field of a given input type through ImeTestSupport, taps key codes into it, and checks the
 * keyboard's name, the key positions or the field's text. The language is written to the default
 * shared preferences before binding, so the new field opens on that language's keyboard. State
 * such as the static modeEmailUrl flag on the service is read straight after each bind, because
 * the next bind overwrites it. KeyboardRulesTest reuses prefs, setLanguage, shown and span.
 */
package com.talnerix.keyboardplussamsung.keyboards;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.KeyEvent;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputConnectionWrapper;
import android.widget.ListView;

import com.talnerix.keyboardplussamsung.ImeTestSupport;
import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.KPlusInputMethodService;
import com.talnerix.keyboardplussamsung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.List;

/**
 * Thai, modes and layouts, languages, condensed modes and the meta state, through the service bound to a field.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardJobsTest {

    /**
     * Preferences the app reads its settings from; every write here uses commit, so the value is
     * stored before the next bind reads it.
     */
    static SharedPreferences prefs() {
        return PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());
    }

    /**
     * Stores the language under the app's own settings key. A keyboard already shown changes only
     * after the listener is told and input restarts, as keyboardDialogAndLanguageSetting does.
     */
    static void setLanguage(String language) {
        prefs().edit().putString(RuntimeEnvironment.getApplication().getString(R.string.settings_key_keyboard_language_key),
                language).commit();
    }

    static String shown(ImeTestSupport s) {
        return s.view.getKeyboard().getKeyboardName();
    }

    // the leftmost and rightmost edges of the keys below the top row
    static int[] span(ImeTestSupport s) {
        // Left starts at MAX_VALUE so the first key lowers it; if only top-row keys existed, the
        // result would stay {MAX_VALUE, 0}.
        int left = Integer.MAX_VALUE, right = 0;
        for (android.inputmethodservice.Keyboard.Key k : s.view.getKeyboard().getKeys()) {
            // The quick-tab row is skipped because its keys would mask how the condensed modes
            // shift the other keys.
            if (k.y < s.view.getKeyboard().getTopRowHeight()) continue;
            left = Math.min(left, k.x);
            right = Math.max(right, k.x + k.width);
        }
        // For a 1080-pixel keyboard in the normal mode this gives {0, 1080}; after -113 the right
        // edge must be at most 1080 * 0.8 + 1 = 865.
        return new int[]{left, right};
    }

    @Test
    public void thaiKeyboardShiftsKeysAndSeparators() {
        // Set before binding so the bound field opens on the Thai keyboard.
        setLanguage("Thai");
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        assertEquals("Thai", shown(s));
        // ก, shift ก (a letter) gives ฏ, shift ั (a separator) gives ํ
        s.tap(0x0e01, -1, 0x0e01, -1, 0x0e31);
        // Three characters for the three non-shift taps: the -1 taps add none of their own.
        assertEquals("\u0e01\u0e0f\u0e4d", s.text());
    }

    @Test
    public void fieldsGetTheirKeyboardsAndModeKeysSwitchAndComeBack() {
        // Each bind makes a new field, so the keyboard here follows from the input type alone.
        assertEquals("Numbers", shown(ImeTestSupport.bind(InputType.TYPE_CLASS_NUMBER)));
        assertEquals("Phone", shown(ImeTestSupport.bind(InputType.TYPE_CLASS_PHONE)));
        assertEquals("Date and time", shown(ImeTestSupport.bind(InputType.TYPE_CLASS_DATETIME)));
        // URI and email fields keep QWERTY but set the static modeEmailUrl flag, which the
        // plain-text bind below clears again.
        ImeTestSupport url = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_URI);
        assertEquals("QWERTY", shown(url));
        assertTrue(KPlusInputMethodService.modeEmailUrl);
        ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_VARIATION_EMAIL_ADDRESS);
        assertTrue(KPlusInputMethodService.modeEmailUrl);

        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        assertFalse(KPlusInputMethodService.modeEmailUrl);
        assertEquals("QWERTY", shown(s));
        // From the letters, -2 opens Symbols, -8 goes on to Symbols 2, and -99 comes back to
        // QWERTY.
        s.tap(-2);
        assertEquals("Symbols", shown(s));
        s.tap(-8);
        assertEquals("Symbols 2", shown(s));
        s.tap(-99);
        assertEquals("QWERTY", shown(s));
        // -222 is sent through onKey rather than tapped; two presses give Symbols and then QWERTY,
        // so it toggles.
        for (String name : new String[]{"Symbols", "QWERTY"}) {
            s.ime.onKey(-222, null, -1, new int[]{-222}, false);
            assertEquals(name, shown(s));
        }
        // -301 is one of the quick-tab codes, -300 to -305, and opens Numbers.
        s.tap(-301);
        assertEquals("Numbers", shown(s));
        s.tap(-99);
        assertEquals("QWERTY", shown(s));
        // a space on the symbols returns to the letters
        s.tap(-2, 33, 32);
        assertEquals("QWERTY", shown(s));
        // 33 is '!', typed on Symbols before the space, so the text starts with it.
        assertTrue(s.text().startsWith("!"));
    }

    @Test
    public void keyboardDialogAndLanguageSetting() {
        setLanguage("Korean");
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        assertEquals("Korean", shown(s));
        // -98 opens a chooser listing the language's keyboard first and QWERTY second.
        s.tap(-98);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ListView list = dialog.getListView();
        assertEquals(2, list.getAdapter().getCount());
        assertEquals("Korean", list.getAdapter().getItem(0).toString());
        assertEquals("QWERTY", list.getAdapter().getItem(1).toString());
        list.performItemClick(list.getAdapter().getView(1, null, list), 1, 1);
        // Idling the main looper lets whatever the click posted run before the keyboard is
        // checked.
        ShadowLooper.idleMainLooper();
        assertEquals("QWERTY", shown(s));

        setLanguage("Thai");
        // The app's listener is called by hand with the language key. Input then restarts as for a
        // new field (restarting false), and after layout the Thai keyboard shows.
        KPlusApp.app.onSharedPreferenceChanged(prefs(),
                RuntimeEnvironment.getApplication().getString(R.string.settings_key_keyboard_language_key));
        s.ime.onStartInputView(s.editorInfo, false);
        s.layout();
        assertEquals("Thai", shown(s));
    }

    @Test
    public void condensedModesMoveTheKeys() {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        // Full keyboard width, the reference for the 0.8 and 0.2 bounds below.
        int width = s.view.getKeyboard().getMinWidth();
        // -2 then -8 reach Symbols 2, whose keys must run from 0 to the full width when not
        // condensed.
        s.tap(-2, -8);
        int[] normal = span(s);
        assertEquals(0, normal[0]);
        assertEquals(width, normal[1]);
        int tilde = s.key('~').x, bracket = s.key(']').x;
        s.tap(-111);
        assertTrue(s.key('~').x == 0 && s.key(']').x > bracket && s.key('~').width < s.key(']').x - s.key('|').x + 1);
        // -113 packs the keys into the left 80% and -112 into the right 80%; for a width of 1080
        // the left edge must then be at least 1080 * 0.2 - 1 = 215.
        s.tap(-113);
        assertTrue(span(s)[1] <= width * 0.8 + 1);
        s.tap(-112);
        assertTrue(span(s)[0] >= width * 0.2 - 1);
        // the condensed mode stays on the keyboards switched to
        s.tap(-99);
        assertEquals("QWERTY", shown(s));
        assertTrue(span(s)[0] >= width * 0.2 - 1);
        // -110 restores the normal layout on Symbols 2: '~' is back at its first x and the keys
        // reach the full width again.
        s.tap(-2, -8, -110);
        assertEquals(tilde, s.key('~').x);
        assertEquals(width, span(s)[1]);
    }

    @Test
    public void shiftHeldOnAPhysicalKeyboard() {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        // Collects every mask the service passes to clearMetaKeyStates.
        final List<Integer> cleared = new ArrayList<Integer>();
        EditorInfo ei = new EditorInfo();
        // Input is restarted on a wrapper around the field's own connection so the clearing calls
        // can be seen; true makes the wrapper's target replaceable.
        s.ime.onCreateInputMethodInterface().startInput(
                new InputConnectionWrapper(s.field.onCreateInputConnection(ei), true) {
                    @Override
                    public boolean clearMetaKeyStates(int states) {
                        cleared.add(states);
                        return super.clearMetaKeyStates(states);
                    }
                }, ei);
        // Both the generic and the left Shift bit, as a held left Shift reports them.
        int shift = KeyEvent.META_SHIFT_ON | KeyEvent.META_SHIFT_LEFT_ON;
        physical(s, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SHIFT_LEFT, shift);
        physical(s, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_A, shift);
        physical(s, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_A, shift);
        // The Shift release carries meta 0, since no modifier is held any more.
        physical(s, KeyEvent.ACTION_UP, KeyEvent.KEYCODE_SHIFT_LEFT, 0);
        // A capital A shows that the Shift meta reached the letter's events.
        assertEquals("A", s.text());
        // Shift was used by the letter, so its release clears it in the editor
        assertTrue((cleared.get(cleared.size() - 1) & KeyEvent.META_SHIFT_ON) != 0);
    }

    // a key of a physical keyboard: first to the keyboard service, then, unhandled, to the field
    static void physical(ImeTestSupport s, int action, int keyCode, int meta) {
        // Down and event times and the repeat count are 0; only the action, key code and meta
        // matter here.
        KeyEvent e = new KeyEvent(0, 0, action, keyCode, 0, meta);
        // Routed as the system would: to the service's onKeyDown or onKeyUp first.
        boolean handled = action == KeyEvent.ACTION_DOWN ? s.ime.onKeyDown(keyCode, e) : s.ime.onKeyUp(keyCode, e);
        if (!handled) s.field.dispatchKeyEvent(e);
        // Runs posted work so the next event sees its effects.
        ShadowLooper.idleMainLooper();
    }
}
