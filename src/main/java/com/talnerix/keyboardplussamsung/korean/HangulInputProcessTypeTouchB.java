/*
 * Variant of the Type2 engine in which a separate special key, not repeated taps, cycles the last
 * jamo typed. putSpecial rewrites the newest raw key through SPECIAL_KEY_TRANSFORM and replays the
 * whole buffer through putChar, rebuilding the syllable from scratch. Initials never combine,
 * vowels still grow by ㅡ strokes and doubled vowels, and compound finals use the same keys as
 * TouchA.
 */
package com.talnerix.keyboardplussamsung.korean;

public class HangulInputProcessTypeTouchB extends HangulInputProcessType2 {

    static final char[][] COMBINE_TABLE_CHO = new char[][] {
    };

    static final char[][] COMBINE_TABLE_JUNG = new char[][] {
            { 'ㅏ', 'ㅡ', 'ㅐ' },
            { 'ㅏ', 'ㅏ', 'ㅑ' },
            { 'ㅑ', 'ㅡ', 'ㅒ' },
            { 'ㅓ', 'ㅡ', 'ㅔ' },
            { 'ㅓ', 'ㅓ', 'ㅕ' },
            { 'ㅕ', 'ㅡ', 'ㅖ' },
            { 'ㅗ', 'ㅏ', 'ㅘ' },
            { 'ㅘ', 'ㅡ', 'ㅙ' },
            { 'ㅗ', 'ㅡ', 'ㅚ' },
            { 'ㅗ', 'ㅗ', 'ㅛ' },
            { 'ㅜ', 'ㅓ', 'ㅝ' },
            { 'ㅝ', 'ㅡ', 'ㅞ' },
            { 'ㅜ', 'ㅡ', 'ㅟ' },
            { 'ㅜ', 'ㅜ', 'ㅠ' },
            { 'ㅡ', 'ㅡ', 'ㅣ' },
            { 'ㅣ', 'ㅡ', 'ㅢ' },
            { 'ㅗ', 'ㅣ', 'ㅚ' },
            { 'ㅜ', 'ㅣ', 'ㅟ' },
            { 'ㅡ', 'ㅣ', 'ㅢ' },

    };

    static final char[][] COMBINE_TABLE_JONG = new char[][] {
            { 'ㄱ', 'ㅅ', 'ㄳ' },
            { 'ㄴ', 'ㅈ', 'ㄵ' },
            { 'ㄴ', 'ㅇ', 'ㄶ' },
            { 'ㄹ', 'ㄱ', 'ㄺ' },
            { 'ㄹ', 'ㄴ', 'ㄻ' },
            { 'ㄹ', 'ㅂ', 'ㄼ' },
            { 'ㄹ', 'ㅅ', 'ㄽ' },
            { 'ㄹ', 'ㄷ', 'ㄾ' },
            { 'ㄹ', 'ㅇ', 'ㅀ' },
            { 'ㅂ', 'ㅅ', 'ㅄ' },
    };

    /**
     * Each row maps a jamo to the next one in its cycle, so repeated special presses on ㄱ give ㅋ,
     * ㄲ and then ㄱ; vowels cycle the same way, as ㅡ, ㅣ, ㅢ.
     */
    static final char[][] SPECIAL_KEY_TRANSFORM = new char[][] {
            { 'ㄱ', 'ㅋ' },
            { 'ㅋ', 'ㄲ' },
            { 'ㄲ', 'ㄱ' },
            { 'ㄷ', 'ㅌ' },
            { 'ㅌ', 'ㄸ' },
            { 'ㄸ', 'ㄷ' },
            { 'ㅈ', 'ㅊ' },
            { 'ㅊ', 'ㅉ' },
            { 'ㅉ', 'ㅈ' },
            { 'ㅅ', 'ㅆ' },
            { 'ㅆ', 'ㅅ' },
            { 'ㄴ', 'ㅁ' },
            { 'ㅁ', 'ㄴ' },
            { 'ㅇ', 'ㅎ' },
            { 'ㅎ', 'ㅇ' },
            { 'ㅂ', 'ㅍ' },
            { 'ㅍ', 'ㅃ' },
            { 'ㅃ', 'ㅂ' },
            { 'ㅓ', 'ㅕ' },
            { 'ㅕ', 'ㅓ' },
            { 'ㅏ', 'ㅑ' },
            { 'ㅑ', 'ㅏ' },
            { 'ㅗ', 'ㅛ' },
            { 'ㅛ', 'ㅗ' },
            { 'ㅜ', 'ㅠ' },
            { 'ㅠ', 'ㅜ' },
            { 'ㅡ', 'ㅣ' },
            { 'ㅣ', 'ㅢ' },
            { 'ㅢ', 'ㅡ' },
    };

    @Override
    public char combineCho(char c1, char c2) {
        return HangulInputProcess.combineJamo(c1, c2, COMBINE_TABLE_CHO);
    }

    @Override
    public char combineJong(char c1, char c2) {
        return HangulInputProcess.combineJamo(c1, c2, COMBINE_TABLE_JONG);
    }

    @Override
    public char combineJung(char c1, char c2) {
        return HangulInputProcess.combineJamo(c1, c2, COMBINE_TABLE_JUNG);
    }

    @Override
    public char putSpecial(int code) {
        char c = 0;

        // bufidx saves the key count before clearBuffer so the loop can re-feed that many entries.
        int bufidx = mBufferIdx;

        // Changes the last buffered key, if there is one. With 가 (ㄱ, ㅏ) buffered, ㅏ becomes ㅑ
        // and the replay yields 갸.
        if (mBufferIdx > 0 && transChar(mBuffer[mBufferIdx - 1]) != 0)
            mBuffer[mBufferIdx - 1] = transChar(mBuffer[mBufferIdx - 1]);

        clearBuffer();

        // Replays each saved key in order and returns the char produced by the last one; with an
        // empty buffer the loop never runs and 0 comes back.
        for (int i = 0; i < bufidx; i++)
            c = putChar(mBuffer[i]);

        return c;
    }

    //special code touch_type_b transform
    public char transChar(char c) {
        // Returns 0 for a char with no row; putSpecial then leaves the key unchanged but still
        // replays the buffer.
        char next = 0;

        for (int i = 0; i < SPECIAL_KEY_TRANSFORM.length; i++) {
            if (SPECIAL_KEY_TRANSFORM[i][0] == c) {
                next = SPECIAL_KEY_TRANSFORM[i][1];
                break;
            }
        }

        return next;
    }
}
