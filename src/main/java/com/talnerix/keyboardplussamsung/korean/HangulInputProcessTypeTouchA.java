/*
 * Multi-tap variant of the Type2 engine: repeating a key cycles through related jamo, so ㄱ gives
 * ㄱ, ㅋ, ㄲ and then ㄱ again. ㅡ acts as a stroke that extends vowels, as ㅏ then ㅡ gives ㅐ. The state
 * machine is Type2's; only the three tables and putSpecial change.
 */
package com.talnerix.keyboardplussamsung.korean;

public class HangulInputProcessTypeTouchA extends HangulInputProcessType2 {
    /**
     * A row whose result equals its second key, such as ㄲ with ㄱ giving ㄱ, closes a cycle, and
     * Type2 then calls removeBufferDuplicate because the result equals the key typed.
     */
    static final char[][] COMBINE_TABLE_CHO = new char[][] {
            { 'ㄱ', 'ㄱ', 'ㅋ' },
            { 'ㅋ', 'ㄱ', 'ㄲ' },
            { 'ㄲ', 'ㄱ', 'ㄱ' },
            { 'ㄷ', 'ㄷ', 'ㅌ' },
            { 'ㅌ', 'ㄷ', 'ㄸ' },
            { 'ㄸ', 'ㄷ', 'ㄷ' },
            { 'ㅈ', 'ㅈ', 'ㅊ' },
            { 'ㅊ', 'ㅈ', 'ㅉ' },
            { 'ㅉ', 'ㅈ', 'ㅈ' },
            { 'ㅂ', 'ㅂ', 'ㅍ' },
            { 'ㅍ', 'ㅂ', 'ㅃ' },
            { 'ㅃ', 'ㅂ', 'ㅂ' },
            { 'ㅅ', 'ㅅ', 'ㅆ' },
            { 'ㅆ', 'ㅅ', 'ㅅ' },
            { 'ㅇ', 'ㅇ', 'ㅎ' },
            { 'ㅎ', 'ㅇ', 'ㅇ' },
            { 'ㄴ', 'ㄴ', 'ㅁ' },
            { 'ㅁ', 'ㄴ', 'ㄴ' },
    };
    static final char[][] COMBINE_TABLE_JUNG = new char[][] {
            { 'ㅏ', 'ㅏ', 'ㅑ' },
            { 'ㅑ', 'ㅏ', 'ㅏ' },
            { 'ㅓ', 'ㅓ', 'ㅕ' },
            { 'ㅕ', 'ㅓ', 'ㅓ' },
            { 'ㅗ', 'ㅗ', 'ㅛ' },
            { 'ㅛ', 'ㅗ', 'ㅗ' },
            { 'ㅜ', 'ㅜ', 'ㅠ' },
            { 'ㅠ', 'ㅜ', 'ㅜ' },
            { 'ㅡ', 'ㅡ', 'ㅣ' },
            { 'ㅣ', 'ㅡ', 'ㅢ' },
            { 'ㅢ', 'ㅡ', 'ㅡ' },
            { 'ㅏ', 'ㅡ', 'ㅐ' },
            { 'ㅑ', 'ㅡ', 'ㅒ' },
            { 'ㅓ', 'ㅡ', 'ㅔ' },
            { 'ㅕ', 'ㅡ', 'ㅖ' },
            { 'ㅗ', 'ㅏ', 'ㅘ' },
            { 'ㅘ', 'ㅡ', 'ㅙ' },
            { 'ㅗ', 'ㅡ', 'ㅚ' },
            { 'ㅜ', 'ㅓ', 'ㅝ' },
            { 'ㅝ', 'ㅡ', 'ㅞ' },
            { 'ㅜ', 'ㅡ', 'ㅟ' },
            { 'ㅗ', 'ㅣ', 'ㅚ' },
            { 'ㅜ', 'ㅣ', 'ㅟ' },
            { 'ㅡ', 'ㅣ', 'ㅢ' },
    };
    /**
     * Finals cycle like initials, except that ㄷ and ㅂ wrap at ㅌ and ㅍ, since no ㄸ or ㅃ row
     * appears. Compounds use the key that reaches their second jamo, so ㄴ then ㅇ gives ㄶ and ㄹ
     * then ㄴ gives ㄻ.
     */
    static final char[][] COMBINE_TABLE_JONG = new char[][] {
            { 'ㄱ', 'ㄱ', 'ㅋ' },
            { 'ㅋ', 'ㄱ', 'ㄲ' },
            { 'ㄲ', 'ㄱ', 'ㄱ' },
            { 'ㄷ', 'ㄷ', 'ㅌ' },
            { 'ㅌ', 'ㄷ', 'ㄷ' },
            { 'ㅈ', 'ㅈ', 'ㅊ' },
            { 'ㅊ', 'ㅈ', 'ㅈ' },
            { 'ㅂ', 'ㅂ', 'ㅍ' },
            { 'ㅍ', 'ㅂ', 'ㅂ' },
            { 'ㅅ', 'ㅅ', 'ㅆ' },
            { 'ㅆ', 'ㅅ', 'ㅅ' },
            { 'ㅇ', 'ㅇ', 'ㅎ' },
            { 'ㅎ', 'ㅇ', 'ㅇ' },
            { 'ㄴ', 'ㄴ', 'ㅁ' },
            { 'ㅁ', 'ㄴ', 'ㄴ' },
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

    /**
     * Commits the buffered syllable and returns 0, which HangulInputManager reads as no syllable
     * open.
     */
    @Override
    public char putSpecial(int code) {
        commitBuffer();

        return 0;
    }
}
