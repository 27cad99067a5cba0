package com.talnerix.keyboardplussamsung.keyboards;

import static com.talnerix.keyboardplussamsung.keyboards.KeyboardJobsTest.prefs;
import static com.talnerix.keyboardplussamsung.keyboards.KeyboardJobsTest.setLanguage;
import static com.talnerix.keyboardplussamsung.keyboards.KeyboardJobsTest.shown;
import static com.talnerix.keyboardplussamsung.keyboards.KeyboardJobsTest.span;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.text.InputType;

import com.talnerix.keyboardplussamsung.ImeTestSupport;
import com.talnerix.keyboardplussamsung.KPlusApp;
import com.talnerix.keyboardplussamsung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

/**
 * The rules the keyboard jobs rest on: the top row, the default condensed mode, mode switching and
 * word letters.
 */
@RunWith(RobolectricTestRunner.class)
public class KeyboardRulesTest {

    @Test
    public void topRowOfQuickTabsAboveTheKeys() {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        KPlusKeyboard keyboard = s.view.getKeyboard();
        assertEquals(RuntimeEnvironment.getApplication().getResources().getDisplayMetrics().widthPixels,
                keyboard.getMinWidth());
        // the six quick tabs span the width above the keys
        int tabsRight = 0;
        for (int code = -300; code >= -305; code--) {
            assertEquals(0, s.key(code).y);
            tabsRight = Math.max(tabsRight, s.key(code).x + s.key(code).width);
        }
        assertEquals(keyboard.getMinWidth(), tabsRight);
        assertEquals(keyboard.getTopRowHeight(), s.key('q').y);

        // a swipe on the space bar hides the top row
        s.ime.onSwipeLeft(true, false);
        ShadowLooper.idleMainLooper(300, TimeUnit.MILLISECONDS);
        s.layout();
        assertEquals(0, s.view.getKeyboard().getTopRowHeight());
        assertEquals(0, s.key('q').y);
        for (android.inputmethodservice.Keyboard.Key k : s.view.getKeyboard().getKeys()) {
            assertTrue(k.codes[0] > -300);
        }
    }

    @Test
    public void defaultSplitSettingCondensesTheKeyboard() {
        String key = RuntimeEnvironment.getApplication().getString(R.string.settings_key_default_split_state);
        prefs().edit().putString(key, "compact_left_always").commit();
        KPlusApp.app.onSharedPreferenceChanged(prefs(), key);
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        int width = s.view.getKeyboard().getMinWidth();
        assertTrue(span(s)[1] <= width * 0.8 + 1);
    }

    @Test
    public void modeKeysToggleAndOnlySymbolsReturnOnSpaceOrEnter() {
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        // a quick tab pressed again returns to the letters
        for (int tab : new int[]{-301, -303}) {
            s.tap(tab);
            assertFalse(shown(s).equals("QWERTY"));
            s.tap(tab);
            assertEquals("QWERTY", shown(s));
        }
        // Enter on the numbers keeps them
        s.tap(-301);
        s.tap(10);
        assertEquals("Numbers", shown(s));
        // symbols 2 goes back to the symbols
        s.tap(-99, -2, -8, -2);
        assertEquals("Symbols", shown(s));
        // input restarted in the same field keeps the keyboard; a new field gets its mode's
        s.ime.onStartInputView(s.editorInfo, true);
        assertEquals("Symbols", shown(s));
        s.ime.onStartInputView(s.editorInfo, false);
        assertEquals("QWERTY", shown(s));
        // -97 and -96 go round the alphabet keyboards and the two symbols keyboards
        String[] next = {"Symbols", "Symbols 2", "QWERTY"};
        for (String name : next) {
            s.ime.onKey(-97, null, -1, new int[]{-97}, false);
            assertEquals(name, shown(s));
        }
        s.ime.onKey(-96, null, -1, new int[]{-96}, false);
        assertEquals("Symbols 2", shown(s));
    }

    @Test
    public void wordLettersOfEachKeyboard() {
        setLanguage("Thai");
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);
        // Thai consonants are letters, the vowel and tone marks above and below them separate
        assertFalse(s.ime.isWordSeparator(0x0e01));
        assertTrue(s.ime.isWordSeparator(0x0e31));
        assertTrue(s.ime.isWordSeparator('\''));
        // the apostrophe is a letter of QWERTY words
        setLanguage("English");
        s.ime.onStartInputView(s.editorInfo, false);
        assertFalse(s.ime.isWordSeparator('\''));
    }
}
