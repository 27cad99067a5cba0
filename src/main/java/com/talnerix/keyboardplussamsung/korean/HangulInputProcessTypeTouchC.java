package com.talnerix.keyboardplussamsung.korean;

/**
 * touchC 입력기 구현.
 */
public class HangulInputProcessTypeTouchC extends HangulInputProcessType2 {

    /**
     * Per the row comments, each row reads {current jamo, added jamo, result}. Pressing the same
     * key again cycles the letter: ㄱ then ㄱ gives ㄲ, and a third ㄱ returns to ㄱ. ㅊ and ㅌ cycle to
     * ㅍ and ㅋ rather than doubling.
     */
    static final char[][] COMBINE_TABLE_CHO = {
            {0x3131, 0x3131, 0x3132}, // ㄱ + ㄱ = ㄲ
            {0x3132, 0x3131, 0x3131}, // ㄲ + ㄱ = ㄱ
            {0x3137, 0x3137, 0x3138}, // ㄷ + ㄷ = ㄸ
            {0x3138, 0x3137, 0x3137}, // ㄸ + ㄷ = ㄷ
            {0x3148, 0x3148, 0x3149}, // ㅈ + ㅈ = ㅉ
            {0x3149, 0x3148, 0x3148}, // ㅉ + ㅈ = ㅈ
            {0x3142, 0x3142, 0x3143}, // ㅂ + ㅂ = ㅃ
            {0x3143, 0x3142, 0x3142}, // ㅃ + ㅂ = ㅂ
            {0x3145, 0x3145, 0x3146}, // ㅅ + ㅅ = ㅆ
            {0x3146, 0x3145, 0x3145}, // ㅆ + ㅅ = ㅅ
            {0x314a, 0x314a, 0x314d}, // ㅊ + ㅊ = ㅍ
            {0x314d, 0x314a, 0x314a}, // ㅍ + ㅊ = ㅊ
            {0x314c, 0x314c, 0x314b}, // ㅌ + ㅌ = ㅋ
            {0x314b, 0x314c, 0x314c}, // ㅋ + ㅌ = ㅌ
    };

    /**
     * ㅡ modifies most vowels, as in ㅏ+ㅡ=ㅐ and ㅗ+ㅏ+ㅡ=ㅙ. Repeated ㅡ cycles through three states, ㅡ →
     * ㅣ → ㅢ → ㅡ. ㅚ, ㅟ and ㅢ each have two rows, one adding ㅡ and one adding ㅣ, so both key
     * sequences reach them.
     */
    static final char[][] COMBINE_TABLE_JUNG = {
            {0x314f, 0x314f, 0x3151}, // ㅏ + ㅏ = ㅑ
            {0x3151, 0x314f, 0x314f}, // ㅑ + ㅏ = ㅏ
            {0x3153, 0x3153, 0x3155}, // ㅓ + ㅓ = ㅕ
            {0x3155, 0x3153, 0x3153}, // ㅕ + ㅓ = ㅓ
            {0x3157, 0x3157, 0x315b}, // ㅗ + ㅗ = ㅛ
            {0x315b, 0x3157, 0x3157}, // ㅛ + ㅗ = ㅗ
            {0x315c, 0x315c, 0x3160}, // ㅜ + ㅜ = ㅠ
            {0x3160, 0x315c, 0x315c}, // ㅠ + ㅜ = ㅜ
            {0x3161, 0x3161, 0x3163}, // ㅡ + ㅡ = ㅣ
            {0x3163, 0x3161, 0x3162}, // ㅣ + ㅡ = ㅢ
            {0x3162, 0x3161, 0x3161}, // ㅢ + ㅡ = ㅡ
            {0x314f, 0x3161, 0x3150}, // ㅏ + ㅡ = ㅐ
            {0x3151, 0x3161, 0x3152}, // ㅑ + ㅡ = ㅒ
            {0x3153, 0x3161, 0x3154}, // ㅓ + ㅡ = ㅔ
            {0x3155, 0x3161, 0x3156}, // ㅕ + ㅡ = ㅖ
            {0x3157, 0x314f, 0x3158}, // ㅗ + ㅏ = ㅘ
            {0x3158, 0x3161, 0x3159}, // ㅘ + ㅡ = ㅙ
            {0x3157, 0x3161, 0x315a}, // ㅗ + ㅡ = ㅚ
            {0x315c, 0x3153, 0x315d}, // ㅜ + ㅓ = ㅝ
            {0x315d, 0x3161, 0x315e}, // ㅝ + ㅡ = ㅞ
            {0x315c, 0x3161, 0x315f}, // ㅜ + ㅡ = ㅟ
            {0x3157, 0x3163, 0x315a}, // ㅗ + ㅣ = ㅚ
            {0x315c, 0x3163, 0x315f}, // ㅜ + ㅣ = ㅟ
            {0x3161, 0x3163, 0x3162}, // ㅡ + ㅣ = ㅢ
    };

    /**
     * Finals keep the repeat-to-cycle pairs for ㄱ, ㅅ, ㅌ and ㅊ, but not for ㄷ, ㅈ or ㅂ. The
     * remaining rows build compound finals, for example ㄹ+ㄱ=ㄺ.
     */
    static final char[][] COMBINE_TABLE_JONG = {
            {0x3131, 0x3131, 0x3132}, // ㄱ + ㄱ = ㄲ
            {0x3132, 0x3131, 0x3131}, // ㄲ + ㄱ = ㄱ
            {0x3145, 0x3145, 0x3146}, // ㅅ + ㅅ = ㅆ
            {0x3146, 0x3145, 0x3145}, // ㅆ + ㅅ = ㅅ
            {0x314c, 0x314c, 0x314b}, // ㅌ + ㅌ = ㅋ
            {0x314b, 0x314c, 0x314c}, // ㅋ + ㅌ = ㅌ
            {0x314a, 0x314a, 0x314d}, // ㅊ + ㅊ = ㅍ
            {0x314d, 0x314a, 0x314a}, // ㅍ + ㅊ = ㅊ
            {0x3131, 0x3145, 0x3133}, // ㄱ + ㅅ = ㄳ
            {0x3134, 0x3148, 0x3135}, // ㄴ + ㅈ = ㄵ
            {0x3134, 0x314e, 0x3136}, // ㄴ + ㅎ = ㄶ
            {0x3139, 0x3131, 0x313a}, // ㄹ + ㄱ = ㄺ
            {0x3139, 0x3141, 0x313b}, // ㄹ + ㅁ = ㄻ
            {0x3139, 0x3142, 0x313c}, // ㄹ + ㅂ = ㄼ
            {0x3139, 0x3145, 0x313d}, // ㄹ + ㅅ = ㄽ
            {0x3139, 0x314c, 0x313e}, // ㄹ + ㅌ = ㄾ
            {0x3139, 0x314e, 0x3140}, // ㄹ + ㅎ = ㅀ
            {0x3142, 0x3145, 0x3144}, // ㅂ + ㅅ = ㅄ
            {0x3139, 0x314a, 0x313f}, // ㄹ + ㅊ = ㄿ
    };

    @Override
    public char combineCho(char cho1, char cho2) {
        // All three positions share combineJamo and differ only in the table, so layout changes
        // belong in the tables above.
        return combineJamo(cho1, cho2, COMBINE_TABLE_CHO);
    }

    @Override
    public char combineJong(char jong1, char jong2) {
        return combineJamo(jong1, jong2, COMBINE_TABLE_JONG);
    }

    @Override
    public char combineJung(char jung1, char jung2) {
        return combineJamo(jung1, jung2, COMBINE_TABLE_JUNG);
    }

    /* 특수키 */
    @Override
    public char putSpecial(int code) {
        // A special key ends the syllable being composed before 0 is returned, so no partial
        // syllable carries past it.
        commitBuffer();
        return 0;
    }
}
