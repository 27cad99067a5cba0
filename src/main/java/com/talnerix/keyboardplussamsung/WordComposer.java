package com.talnerix.keyboardplussamsung;

/**
 * The word being typed, with the editor's cursor position.
 */
public class WordComposer {

    private final StringBuilder mTypedWord = new StringBuilder(20);
    private int mGlobalCursorPosition;
    private boolean mIsFirstCharCapitalized;

    public void setGlobalCursorPosition(int position) {
        mGlobalCursorPosition = position;
    }

    public void reset() {
        mTypedWord.setLength(0);
        mIsFirstCharCapitalized = false;
    }

    public int length() {
        return mTypedWord.length();
    }

    public void deleteLast() {
        final int length = mTypedWord.length();
        if (length > 0) {
            mTypedWord.setLength(length - 1);
        }
        if (mTypedWord.length() == 0) {
            mIsFirstCharCapitalized = false;
        }
    }

    public boolean isFirstCharCapitalized() {
        return mIsFirstCharCapitalized;
    }
}
