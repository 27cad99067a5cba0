/*
 * Collects the typed characters and a separately set cursor position; reset clears only the
 * characters.
 */
package com.talnerix.keyboardplussamsung;

/**
 * The word being typed, with the editor's cursor position.
 */
public class WordComposer {

    private final StringBuilder mTypedWord = new StringBuilder(20);
    private int mGlobalCursorPosition;

    public void setGlobalCursorPosition(int position) {
        mGlobalCursorPosition = position;
    }

    public void reset() {
        mTypedWord.setLength(0);
    }

    public int length() {
        return mTypedWord.length();
    }

    /**
     * Does nothing on an empty word.
     */
    public void deleteLast() {
        final int length = mTypedWord.length();
        if (length > 0) {
            mTypedWord.setLength(length - 1);
        }
    }

    public boolean isFirstCharCapitalized() {
        // False for an empty word instead of failing on charAt(0).
        return mTypedWord.length() > 0 && Character.isUpperCase(mTypedWord.charAt(0));
    }
}
