package com.talnerix.keyboardplussamsung.korean;

import java.util.Arrays;

/**
 * Composes Korean compatibility jamo (U+3131..U+318E) into precomposed syllables. mBuffer keeps
 * the raw keystrokes of the syllable being composed, so delete can take one back and replay the
 * rest. mBufferCho, mBufferJung and mBufferJong hold its initial, medial and final; 0 is empty.
 * Finished syllables and non-jamo characters go to the CharCommitListener.
 */
public abstract class HangulInputProcess {

    public enum State {
        NONE, CHO, JUNG, JONG, CHOJUNG, CHOJUNGJONG
    }

    public interface CharCommitListener {
        void onCommit(char ch);
    }

    // initials and finals in the order of the precomposed syllable block (U+AC00..U+D7A3)
    private static final String CHO_LIST = "ㄱㄲㄴㄷㄸㄹㅁㅂㅃㅅㅆㅇㅈㅉㅊㅋㅌㅍㅎ";
    private static final String JONG_LIST = "ㄱㄲㄳㄴㄵㄶㄷㄹㄺㄻㄼㄽㄾㄿㅀㅁㅂㅄㅅㅆㅇㅈㅊㅋㅌㅍㅎ";
    private static final String ONLY_CHO = "ㄸㅃㅉ";
    private static final String ONLY_JONG = "ㄳㄵㄶㄺㄻㄼㄽㄾㄿㅀㅄ";

    protected char[] mBuffer = new char[16];
    protected int mBufferIdx;
    protected char mBufferCho;
    protected char mBufferJung;
    protected char mBufferJong;
    protected State mState = State.NONE;

    private CharCommitListener mCommitListener;

    public abstract char combineCho(char c1, char c2);

    public abstract char combineJung(char c1, char c2);

    public abstract char combineJong(char c1, char c2);

    /** Adds the char (already in mBuffer) to the syllable; returns the composing char. */
    public abstract char processChar(char c);

    /** Feeds one typed char; returns the composing char, or 0 when nothing is composing. */
    public abstract char putChar(char c);

    /** A layout without special keys leaves the composition as it is. */
    public char putSpecial(int code) {
        return getBufferChar();
    }

    /** The result of the row {c1, c2, result} of the table, or 0 when there is none. */
    static char combineJamo(char c1, char c2, char[][] table) {
        for (char[] row : table) {
            if (row[0] == c1 && row[1] == c2)
                return row[2];
        }
        return 0;
    }

    public static boolean isCJamo(char c) {
        return c >= 0x3131 && c <= 0x318E;
    }

    static boolean isJaum(char c) {
        return c >= 0x3131 && c <= 0x314E;
    }

    // ㄸ, ㅃ and ㅉ cannot be finals
    static boolean isOnlyCho(char c) {
        return ONLY_CHO.indexOf(c) >= 0;
    }

    // clusters that can only be finals
    static boolean isOnlyJong(char c) {
        return ONLY_JONG.indexOf(c) >= 0;
    }

    /** The syllable of the three slots, or the single jamo when there is no initial and medial. */
    static char combineChar(char cho, char jung, char jong) {
        int choIdx = CHO_LIST.indexOf(cho);
        int jungIdx = jung - 'ㅏ';
        int jongIdx = jong == 0 ? 0 : JONG_LIST.indexOf(jong) + 1;
        if (cho != 0 && choIdx >= 0 && jungIdx >= 0 && jungIdx <= 20 && (jong == 0 || jongIdx > 0))
            return (char) (0xAC00 + (choIdx * 21 + jungIdx) * 28 + jongIdx);
        if (cho != 0)
            return cho;
        if (jung != 0)
            return jung;
        return jong;
    }

    public void setCommitListener(CharCommitListener listener) {
        mCommitListener = listener;
    }

    protected void commit(char c) {
        if (mCommitListener != null)
            mCommitListener.onCommit(c);
    }

    /** Commits the composing syllable and empties the buffer. */
    protected void commitBuffer() {
        char c = getBufferChar();
        if (c != 0)
            commit(c);
        clearBuffer();
    }

    /** Ends the syllable being composed and starts a new one with c. */
    protected char commitAndProcess(char c) {
        commitBuffer();
        putBuffer(c);
        return processChar(c);
    }

    /**
     * Resets the composition. The contents of mBuffer stay: TouchB replays them after this call.
     */
    public void clearBuffer() {
        mBufferIdx = 0;
        mBufferCho = 0;
        mBufferJung = 0;
        mBufferJong = 0;
        mState = State.NONE;
    }

    protected void putBuffer(char c) {
        mBuffer[mBufferIdx++] = c;
    }

    /**
     * A multi-tap cycle came back to c (ㄲ + ㄱ = ㄱ): the keystrokes of the slot, the trailing
     * consonants or vowels, are replaced with c alone.
     */
    protected void removeBufferDuplicate(char c) {
        boolean jaum = isJaum(c);
        int start = mBufferIdx;
        while (start > 0 && isJaum(mBuffer[start - 1]) == jaum)
            start--;
        mBuffer[start] = c;
        mBufferIdx = start + 1;
    }

    public boolean hasBuffer() {
        return mBufferIdx > 0;
    }

    public char getBufferChar() {
        return combineChar(mBufferCho, mBufferJung, mBufferJong);
    }

    /** Takes back the last keystroke and composes the others again. */
    public void delete() {
        if (mBufferIdx == 0)
            return;
        char[] keys = Arrays.copyOf(mBuffer, mBufferIdx - 1);
        clearBuffer();
        for (char c : keys)
            putChar(c);
    }
}
