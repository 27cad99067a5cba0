/*
 * Tests TextEntryState, a static state machine fed one character at a time, with every non-letter
 * counted as a separator. No reset is called, so each sequence starts from the state the previous
 * one left, and each begins with the letters of a word.
 */
package com.talnerix.keyboardplussamsung.korean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static com.talnerix.keyboardplussamsung.korean.TextEntryState.STATE_PUNCTUATION_AFTER_SPACE;

import org.junit.Test;

public class TextEntryStateTest {

    /**
     * Returns the state after the last char; for "word ," the space ends the word and the comma
     * gives STATE_PUNCTUATION_AFTER_SPACE.
     */
    private static int typed(String text) {
        for (char c : text.toCharArray())
            TextEntryState.typedCharacter(c, !Character.isLetter(c));
        return TextEntryState.getState();
    }

    @Test
    public void punctuationAfterTheSpaceThatEndedAWord() {
        assertEquals(STATE_PUNCTUATION_AFTER_SPACE, typed("word ,"));
        // the space did not end a word
        assertNotEquals(STATE_PUNCTUATION_AFTER_SPACE, typed("word  ,"));
        assertNotEquals(STATE_PUNCTUATION_AFTER_SPACE, typed("word, ."));
        assertNotEquals(STATE_PUNCTUATION_AFTER_SPACE, typed("word ,."));
        assertNotEquals(STATE_PUNCTUATION_AFTER_SPACE, typed("word ,word."));
        // a backspace takes back one step
        typed("word ,");
        // One backspace undoes the comma, so a '.' typed next is again punctuation after the
        // space.
        TextEntryState.backspace();
        assertEquals(STATE_PUNCTUATION_AFTER_SPACE, typed("."));
        typed("word ");
        TextEntryState.backspace();
        assertNotEquals(STATE_PUNCTUATION_AFTER_SPACE, typed(","));
        typed("word, ");
        // Two backspaces undo the space and the comma of "word, ", and " ," then gets the state
        // back.
        TextEntryState.backspace();
        TextEntryState.backspace();
        assertEquals(STATE_PUNCTUATION_AFTER_SPACE, typed(" ,"));
    }
}
