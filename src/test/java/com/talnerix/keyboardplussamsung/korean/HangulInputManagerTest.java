package com.talnerix.keyboardplussamsung.korean;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class HangulInputManagerTest {

    /** Feeds the keys to a manager of the type: '<' is delete (-5), '*' the special key. */
    private static HangulInputManager type(int hangulType, String keys) {
        HangulInputManager him = new HangulInputManager();
        him.setHangulType(hangulType);
        return feed(him, keys);
    }

    private static HangulInputManager feed(HangulInputManager him, String keys) {
        for (char k : keys.toCharArray())
            him.putCode(k == '<' ? -5 : k == '*' ? -300 : k);
        return him;
    }

    private static void assertText(String composing, String commited, HangulInputManager him) {
        assertEquals(composing, him.getComposing());
        assertEquals(commited, him.getCommited());
    }

    @Test
    public void eachTypeComposesWithItsTables() {
        // type 2: finished syllables are committed, the last one is composing
        assertText("한글", "한", type(0, "ㅎㅏㄴㄱㅡㄹ"));
        assertText("과", "", type(0, "ㄱㅗㅏ"));
        // type 2 has no special key: the syllable goes on
        assertText("간", "", type(0, "ㄱㅏ*ㄴ"));
        // touch A: ㄱ ㄱ is ㅋ, ㄴ ㄴ is ㅁ as an initial and as a final; ㅏ ㅡ is ㅐ
        assertText("캄", "", type(1, "ㄱㄱㅏㄴㄴ"));
        assertText("매", "", type(1, "ㄴㄴㅏㅡ"));
        // touch A and C: the special key ends the syllable
        assertText("가나", "가", type(1, "ㄱㅏ*ㄴㅏ"));
        assertText("가나", "가", type(3, "ㄱㅏ*ㄴㅏ"));
        // touch B: the special key steps the last key (ㅏ to ㅑ, ㄱ to ㅋ to ㄲ)
        assertText("갸", "", type(2, "ㄱㅏ*"));
        assertText("갂", "", type(2, "ㄱㅏㄱ**"));
        // with nothing composing it changes nothing
        assertText("", "", type(2, "*"));
        // touch C: ㅡ ㅡ is ㅣ
        assertText("기", "", type(3, "ㄱㅡㅡ"));
    }

    @Test
    public void finalMovesOnAndClusterSplitsBeforeVowel() {
        assertText("가가", "가", type(0, "ㄱㅏㄱㅏ"));
        assertText("달가", "달", type(0, "ㄷㅏㄹㄱㅏ"));
        // two consonants of a cluster stay a lone jamo until a vowel splits them
        assertText("ㄳ", "", type(0, "ㄱㅅ"));
        assertText("ㄱ사", "ㄱ", type(0, "ㄱㅅㅏ"));
        // ㄸ cannot be a final and starts the next syllable
        assertText("따ㄸ", "따", type(0, "ㄸㅏㄸ"));
        // a character that is not a jamo commits the syllable and itself
        assertEquals("가1", type(0, "ㄱㅏ1").getCommited());
    }

    @Test
    public void doubleConsonantsAndMultiTapCycles() {
        // touch C doubles an initial and a final
        assertText("깎", "", type(3, "ㄱㄱㅏㄱㄱ"));
        // a cycle comes back to its first letter
        assertText("ㄱ", "", type(1, "ㄱㄱㄱㄱ"));
        assertText("그", "", type(3, "ㄱㅣㅡㅡ"));
        // touch A finals: ㅂ ㅂ ㅂ cycles back to ㅂ, which makes ㅄ with ㅅ
        assertText("값", "", type(1, "ㄱㅏㅂㅂㅂㅅ"));
    }

    @Test
    public void deleteTakesBackOneKeystroke() {
        HangulInputManager him = type(0, "ㄱㅏㄹㄱ");
        assertText("갉", "", him);
        assertText("갈", "", feed(him, "<"));
        assertText("가", "", feed(him, "<"));
        assertText("갈", "", feed(him, "ㄹ"));
        assertText("ㄱ", "", feed(him, "<<"));
        assertText("", "", feed(him, "<"));
        // the moved final stays in the new syllable
        assertText("가ㄱ", "가", type(0, "ㄱㅏㄱㅏ<"));
        // a cycle that came back to its letter counts as that one keystroke
        assertText("ㄱ", "", type(3, "ㄱㅣㅡㅡ<"));
        // touch B: delete after the special key takes back the changed key
        assertText("가", "", type(2, "ㄱㅏㄱ*<"));
        // with nothing composing, delete takes the last committed char
        him = type(0, "ㄱㅏ1");
        assertEquals("가", feed(him, "<").getCommited());
    }
}
