/*
 * Lets a repeated key stand in for a shifted one. ㄱ, ㄷ, ㅂ, ㅅ or ㅈ pressed twice doubles the
 * initial, ㄱ or ㅅ twice doubles the final, and ㅐ twice or ㅑ then ㅣ gives ㅒ. Type2's state machine
 * is reused with swapped tables, so each combine method is overridden to reach them.
 */
package com.talnerix.keyboardplussamsung.korean;

public class HangulInputProcessType2NoShift extends HangulInputProcessType2{
	static final char[][] COMBINE_TABLE_CHO = new char[][] {
		{ 'ㄱ', 'ㄱ', 'ㄲ' },
		{ 'ㄷ', 'ㄷ', 'ㄸ' },
		{ 'ㅂ', 'ㅂ', 'ㅃ' },
		{ 'ㅅ', 'ㅅ', 'ㅆ' },
		{ 'ㅈ', 'ㅈ', 'ㅉ' },
	};
	static final char[][] COMBINE_TABLE_JUNG = new char[][] {
		{ 'ㅑ', 'ㅣ', 'ㅒ' },
		{ 'ㅕ', 'ㅣ', 'ㅖ' },
		{ 'ㅐ', 'ㅐ', 'ㅒ' },
		{ 'ㅔ', 'ㅔ', 'ㅖ' },
		{ 'ㅗ', 'ㅏ', 'ㅘ' },
		{ 'ㅗ', 'ㅐ', 'ㅙ' },
		{ 'ㅗ', 'ㅣ', 'ㅚ' },
		{ 'ㅜ', 'ㅓ', 'ㅝ' },
		{ 'ㅜ', 'ㅔ', 'ㅞ' },
		{ 'ㅜ', 'ㅣ', 'ㅟ' },
		{ 'ㅡ', 'ㅣ', 'ㅢ' },
	};
	static final char[][] COMBINE_TABLE_JONG = new char[][] {
		{ 'ㄱ', 'ㄱ', 'ㄲ' },
		{ 'ㅅ', 'ㅅ', 'ㅆ' },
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
}
