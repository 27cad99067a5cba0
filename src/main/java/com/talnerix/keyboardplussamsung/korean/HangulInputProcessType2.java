/*
 * Assembles Hangul syllables from compatibility jamo with a state machine over NONE, CHO, JUNG,
 * CHOJUNG, JONG and CHOJUNGJONG, holding the initial, medial and final in mBufferCho, mBufferJung
 * and mBufferJong. putChar flushes on any non-jamo char; otherwise it buffers the key and calls
 * processChar. processChar either merges the key through combineCho, combineJung or combineJong,
 * or hands it to commitAndProcess to start the next syllable. Subclasses reshape the behaviour by
 * swapping the three tables.
 */
package com.talnerix.keyboardplussamsung.korean;

public class HangulInputProcessType2 extends HangulInputProcess {
    /**
     * Empty here, so two consonants never merge into an initial in this class. Subclasses that
     * need that override combineCho with their own table, because a static field is hidden, not
     * overridden.
     */
    static final char[][] COMBINE_TABLE_CHO = new char[][] {
    };
    static final char[][] COMBINE_TABLE_JUNG = new char[][] {
            { 'ㅗ', 'ㅏ', 'ㅘ' },
            { 'ㅗ', 'ㅐ', 'ㅙ' },
            { 'ㅗ', 'ㅣ', 'ㅚ' },
            { 'ㅜ', 'ㅓ', 'ㅝ' },
            { 'ㅜ', 'ㅔ', 'ㅞ' },
            { 'ㅜ', 'ㅣ', 'ㅟ' },
            { 'ㅡ', 'ㅣ', 'ㅢ' },
    };
    static final char[][] COMBINE_TABLE_JONG = new char[][] {
            { 'ㄱ', 'ㅅ', 'ㄳ' },
            { 'ㄴ', 'ㅈ', 'ㄵ' },
            { 'ㄴ', 'ㅎ', 'ㄶ' },
            { 'ㄹ', 'ㄱ', 'ㄺ' },
            { 'ㄹ', 'ㅁ', 'ㄻ' },
            { 'ㄹ', 'ㅂ', 'ㄼ' },
            { 'ㄹ', 'ㅅ', 'ㄽ' },
            { 'ㄹ', 'ㅌ', 'ㄾ' },
            { 'ㄹ', 'ㅎ', 'ㅀ' },
            { 'ㅂ', 'ㅅ', 'ㅄ' },
    };

    @Override
    public char combineJong(char c1, char c2) {
        return HangulInputProcess.combineJamo(c1, c2, COMBINE_TABLE_JONG);
    }

    @Override
    public char combineJung(char c1, char c2) {
        return HangulInputProcess.combineJamo(c1, c2, COMBINE_TABLE_JUNG);
    }

    @Override
    public char combineCho(char c1, char c2) {
        return HangulInputProcess.combineJamo(c1, c2, COMBINE_TABLE_CHO);
    }

    @Override
    public char processChar(char c) {
        char nextCho;

        switch (mState) {
            case NONE:
                if (isJaum(c)) {
                    mBufferCho = c;
                    mState = State.CHO;
                } else {
                    mBufferJung = c;
                    mState = State.JUNG;
                }
                break;

            case CHO:
                if (isJaum(c)) {
                    if (combineCho(mBufferCho, c) != 0) {
                        mBufferCho = combineCho(mBufferCho, c);
                        // A combination that yields the key just typed, as when a cycle wraps back
                        // to its start, leads to removeBufferDuplicate; the same check follows the
                        // vowel and final merges.
                        if (mBufferCho == c)
                            removeBufferDuplicate(c);
                    } else if (combineJong(mBufferCho, c) != 0) {
                        // While jongsung by mBufferJung
                        mBufferJong = mBufferCho;
                        // Two consonants typed with no vowel, such as ㄱ then ㅅ, become a lone
                        // final ㄳ in JONG state.
                        mBufferCho = 0;

                        // While composition jongsung
                        mBufferJong = combineJong(mBufferJong, c);
                        mState = State.JONG;
                    } else {
                        return commitAndProcess(c);
                    }
                } else {
                    mBufferJung = c;
                    mState = State.CHOJUNG;
                }
                break;

            case JUNG:
                // A consonant after a lone vowel, or a vowel that cannot merge with it, ends the
                // vowel-only syllable.
                if (isJaum(c) || combineJung(mBufferJung, c) == 0) {
                    return commitAndProcess(c);
                } else {
                    mBufferJung = combineJung(mBufferJung, c);
                    if (mBufferJung == c)
                        removeBufferDuplicate(c);
                }
                break;

            case JONG:
            case CHOJUNGJONG:
                if (isJaum(c)) {
                    if (combineJong(mBufferJong, c) != 0) {
                        mBufferJong = combineJong(mBufferJong, c);
                        if (mBufferJong == c)
                            removeBufferDuplicate(c);
                    } else if (combineCho(mBufferJong, c) != 0) {
                        nextCho = mBufferJong;
                        mBufferJong = 0;
                        commitAndProcess(nextCho);

                        return putChar(c);
                    } else {
                        return commitAndProcess(c);
                    }
                } else if (isOnlyJong(mBufferJong)) {
                    // putChar buffered this vowel before processChar ran, so mBufferIdx - 2 holds
                    // the last consonant key and mBufferIdx - 3 the one before it. Keys ㄷ ㅏ ㄹ ㄱ
                    // then ㅏ keep ㄹ as the final and pass ㄱ on to open the next syllable with the
                    // vowel.
                    nextCho = mBuffer[mBufferIdx - 2]; // mBufferJong
                    mBufferJong = mBuffer[mBufferIdx - 3]; // mBufferCho
                    commitAndProcess(nextCho);
                    return putChar(c);
                } else {
                    nextCho = mBufferJong;
                    mBufferJong = 0;
                    commitAndProcess(nextCho);
                    return putChar(c);
                }
                break;

            case CHOJUNG:
                if (isJaum(c)) {
                    // A consonant that isOnlyCho accepts cannot be a final, so it starts a new
                    // syllable.
                    if (isOnlyCho(c)) {
                        return commitAndProcess(c);
                    }
                    mBufferJong = c;
                    mState = State.CHOJUNGJONG;
                } else if (combineJung(mBufferJung, c) != 0) {
                    mBufferJung = combineJung(mBufferJung, c);
                    if (mBufferJung == c)
                        removeBufferDuplicate(c);
                } else {
                    return commitAndProcess(c);
                }
                break;

            default:
                break;
        }
        return combineChar(mBufferCho, mBufferJung, mBufferJong);
    }

    @Override
    public char putChar(char c) {
        char ret;
        if (!isCJamo(c)) {
            commitBuffer();
            clearBuffer();
            commit(c);
            ret = 0x20; // Space means that buffer is flushed
        } else {
            putBuffer(c);
            ret = processChar(c);
        }
        return ret;
    }
}
