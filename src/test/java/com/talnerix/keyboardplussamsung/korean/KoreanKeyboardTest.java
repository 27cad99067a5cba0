/*
 * Checks Korean composition through the bound service. The language is stored as Korean before
 * binding, jamo are tapped as their Unicode code points, and the field's text and composing span
 * show which syllable is finished and which is still open.
 */
package com.talnerix.keyboardplussamsung.korean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.preference.PreferenceManager;
import android.text.InputType;
import android.view.inputmethod.BaseInputConnection;

import com.talnerix.keyboardplussamsung.ImeTestSupport;
import com.talnerix.keyboardplussamsung.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class KoreanKeyboardTest {

    @Test
    public void jamoComposeIntoSyllablesAndDeleteTakesOneBack() {
        Context context = RuntimeEnvironment.getApplication();
        PreferenceManager.getDefaultSharedPreferences(context).edit()
                .putString(context.getString(R.string.settings_key_keyboard_language_key), "Korean").commit();
        ImeTestSupport s = ImeTestSupport.bind(InputType.TYPE_CLASS_TEXT);

        s.tap(0x314E, 0x314F, 0x3134, 0x3131, 0x3161, 0x3139); // ㅎ ㅏ ㄴ ㄱ ㅡ ㄹ
        assertEquals("한글", s.text());
        // 한 is finished, 글 is still composing
        assertEquals(1, BaseInputConnection.getComposingSpanStart(s.field.getText()));
        // A span from 1 to 2 covers only 글, the second character.
        assertEquals(2, BaseInputConnection.getComposingSpanEnd(s.field.getText()));

        // -5 removes one jamo, ㄹ, not the whole syllable; tapping ㄹ again rebuilds 글.
        s.tap(-5);
        assertEquals("한그", s.text());
        s.tap(0x3139);
        assertEquals("한글", s.text());

        // a space finishes the word; a comma after it swaps with the space (auto space may follow)
        s.tap(' ');
        // -1 means no composing span is left after the space.
        assertEquals(-1, BaseInputConnection.getComposingSpanStart(s.field.getText()));
        s.tap(',');
        // The text is the failure message, so a failing run shows what the field holds.
        assertTrue(s.text(), s.text().startsWith("한글, "));
    }
}
