package com.talnerix.keyboardplussamsung.korean;

/**
 * Tracks what was typed last (letters, separators, backspace). At STATE_PUNCTUATION_AFTER_SPACE a
 * punctuation mark follows the space that ended a word, and the service swaps the two.
 */
public class TextEntryState {

    public static final int STATE_UNKNOWN = 0;
    public static final int STATE_START = 1;
    public static final int STATE_IN_WORD = 2;
    public static final int STATE_SPACE_AFTER_WORD = 3;
    public static final int STATE_PUNCTUATION_AFTER_WORD = 4;
    public static final int STATE_SPACE_AFTER_PUNCTUATION = 5;
    public static final int STATE_PUNCTUATION_AFTER_SPACE = 6;

    private static int sState = STATE_UNKNOWN;

    public static void typedCharacter(char c, boolean isSeparator) {
        if (!isSeparator) {
            sState = STATE_IN_WORD;
        } else if (c == ' ') {
            if (sState == STATE_IN_WORD) {
                sState = STATE_SPACE_AFTER_WORD;
            } else if (sState == STATE_PUNCTUATION_AFTER_WORD || sState == STATE_PUNCTUATION_AFTER_SPACE) {
                sState = STATE_SPACE_AFTER_PUNCTUATION;
            } else {
                sState = STATE_START;
            }
        } else if (sState == STATE_SPACE_AFTER_WORD) {
            sState = STATE_PUNCTUATION_AFTER_SPACE;
        } else if (sState == STATE_IN_WORD) {
            sState = STATE_PUNCTUATION_AFTER_WORD;
        } else {
            sState = STATE_START;
        }
    }

    /** A backspace takes back the last step: the punctuation, then the space after the word. */
    public static void backspace() {
        switch (sState) {
            case STATE_PUNCTUATION_AFTER_SPACE:
                sState = STATE_SPACE_AFTER_WORD;
                break;
            case STATE_SPACE_AFTER_PUNCTUATION:
                sState = STATE_PUNCTUATION_AFTER_WORD;
                break;
            case STATE_SPACE_AFTER_WORD:
            case STATE_PUNCTUATION_AFTER_WORD:
            case STATE_IN_WORD:
                sState = STATE_IN_WORD;
                break;
            default:
                sState = STATE_UNKNOWN;
                break;
        }
    }

    public static int getState() {
        return sState;
    }
}
