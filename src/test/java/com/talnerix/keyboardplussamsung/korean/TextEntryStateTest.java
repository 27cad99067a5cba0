package com.talnerix.keyboardplussamsung.korean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;

import org.junit.Test;

public class TextEntryStateTest {

    private static int typed(String text) {
        for (char c : text.toCharArray())
            TextEntryState.typedCharacter(c, !Character.isLetter(c));
        return TextEntryState.getState();
    }

    @Test
    public void punctuationAfterTheSpaceThatEndedAWord() {
        assertEquals(6, typed("word ,"));
        // the space did not end a word
        assertNotEquals(6, typed("word  ,"));
        assertNotEquals(6, typed("word, ."));
        assertNotEquals(6, typed("word ,."));
        assertNotEquals(6, typed("word ,word."));
        // a backspace takes back one step
        typed("word ,");
        TextEntryState.backspace();
        assertEquals(6, typed("."));
        typed("word ");
        TextEntryState.backspace();
        assertNotEquals(6, typed(","));
        typed("word, ");
        TextEntryState.backspace();
        TextEntryState.backspace();
        assertEquals(6, typed(" ,"));
    }
}
