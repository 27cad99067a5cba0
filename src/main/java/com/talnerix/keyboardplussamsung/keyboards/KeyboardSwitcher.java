package com.talnerix.keyboardplussamsung.keyboards;

import android.content.SharedPreferences;
import android.preference.PreferenceManager;
import android.view.inputmethod.EditorInfo;

import com.talnerix.keyboardplussamsung.KPlusInputMethodService;
import com.talnerix.keyboardplussamsung.R;
import com.talnerix.keyboardplussamsung.keyboards.views.KPlusView;
import com.talnerix.keyboardplussamsung.utils.Log;

import java.util.Arrays;

/**
 * Holds the keyboards of each mode and switches between them: the alphabet keyboards (the one of
 * the language setting, then QWERTY) and the internal ones (symbols, symbols 2, numbers, arrows,
 * phone, date-time). The keyboard it switches to is set on the keyboard view.
 */
public class KeyboardSwitcher {

    private static final String TAG = "KPlusKeyboardSwitcher";

    public enum NextKeyboardType {
        Symbols,
        Symbols2,
        Alphabet,
        AlphabetSupportsPhysical,
        Any,
        PreviousAny,
        AnyInsideMode,
        OtherMode,
        OtherModeNumbers,
        Numbers,
        Arrows
    }

    // the modes of setKeyboardMode
    private static final int MODE_TEXT = 1;
    private static final int MODE_PHONE = 3;
    private static final int MODE_URL = 4;
    private static final int MODE_EMAIL = 5;
    private static final int MODE_DATETIME = 7;
    private static final int MODE_NUMBERS = 8;

    // the keyboards shown: the alphabet one, then the internal ones (indexes in the arrays below)
    private static final int ALPHABET = 0;
    private static final int SYMBOLS = 1;
    private static final int SYMBOLS2 = 2;
    private static final int NUMBERS = 3;
    private static final int ARROWS = 4;
    private static final int PHONE = 5;
    private static final int DATETIME = 6;
    private static final int[] GENERIC_LAYOUTS = {0, R.xml.kbd_symbols, R.xml.kbd_symbols2, R.xml.kbd_numbers,
            R.xml.kbd_arrows, R.xml.kbd_phone, R.xml.kbd_datetime};
    private static final String[] GENERIC_NAMES = {null, "Symbols", "Symbols 2", "Numbers", "Arrows", "Phone",
            "Date and time"};

    // the row height of the key sizes small, medium and big, in dp
    private static final int[] ROW_HEIGHTS_DP = {40, 48, 56};

    private static final String QWERTY_ID = "qwerty";
    private static final String HANGUL_ID = "korean";
    private static final String THAI_ID = "thai";
    private static final String SENTENCE_SEPARATORS = ".,!?:;";

    private final KPlusInputMethodService mIME;
    private KPlusView mInputView;

    private final KeyboardAddOnAndBuilder mQwerty;
    private final KeyboardAddOnAndBuilder mHangul;
    private final KeyboardAddOnAndBuilder mThai;
    private KeyboardAddOnAndBuilder[] mEnabledBuilders;
    private KPlusKeyboard[] mAlphabetKeyboards;
    private final GenericKeyboard[] mGenericKeyboards = new GenericKeyboard[GENERIC_LAYOUTS.length];
    private int mAlphabetIndex;
    private int mCurrent = ALPHABET;
    private int mMode = MODE_TEXT;

    // what the keyboards were built for
    private String mLanguage;
    private int mWidth;
    private int mRowHeight;
    private boolean mTopRow;

    public KeyboardSwitcher(KPlusInputMethodService ime) {
        mIME = ime;
        mQwerty = new KeyboardAddOnAndBuilder(ime, QWERTY_ID, "QWERTY", "English and the Latin-script languages",
                R.xml.kbd_qwerty, R.drawable.ic_launcher, SENTENCE_SEPARATORS, "'", 0);
        mHangul = new KeyboardAddOnAndBuilder(ime, HANGUL_ID, "Korean", "Korean two-set",
                R.xml.kbd_korean, R.drawable.ic_launcher, SENTENCE_SEPARATORS, "", 1);
        mThai = new KeyboardAddOnAndBuilder(ime, THAI_ID, "Thai", "Thai Kedmanee",
                R.xml.kbd_thai, R.drawable.ic_launcher, SENTENCE_SEPARATORS, "", 2);
        makeKeyboards(true);
    }

    public void setInputView(KPlusView inputView) {
        mInputView = inputView;
        if (mInputView != null) {
            show(mCurrent);
        }
    }

    /**
     * Builds the keyboards anew when forced, or when the language, the display width, the key size
     * or the top-row setting changed since they were built.
     */
    public void makeKeyboards(boolean force) {
        final SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(mIME);
        final String language = sp.getString(mIME.getString(R.string.settings_key_keyboard_language_key), "English");
        final int width = mIME.getResources().getDisplayMetrics().widthPixels;
        final int keySize = sp.getInt(mIME.getString(R.string.settings_key_zoom_factor_keys),
                Integer.parseInt(mIME.getString(R.string.settings_default_keyboard_height_factor)));
        final int rowHeight = Math.round(ROW_HEIGHTS_DP[keySize] * mIME.getResources().getDisplayMetrics().density);
        final boolean topRow = sp.getBoolean(mIME.getString(R.string.draw_top_ext_keyboard), true);
        if (!force && language.equals(mLanguage) && width == mWidth && rowHeight == mRowHeight && topRow == mTopRow) {
            return;
        }
        Log.d(TAG, "makeKeyboards: " + language + ", width " + width + ", row height " + rowHeight + ", top row " + topRow);

        if (!language.equals(mLanguage)) {
            // the language's alphabet keyboard comes first, then QWERTY for the Latin letters
            final KeyboardAddOnAndBuilder languageKeyboard = language.equals("Korean") ? mHangul
                    : language.equals("Thai") ? mThai : mQwerty;
            mEnabledBuilders = languageKeyboard == mQwerty ? new KeyboardAddOnAndBuilder[]{mQwerty}
                    : new KeyboardAddOnAndBuilder[]{languageKeyboard, mQwerty};
            mAlphabetIndex = 0;
        }
        mLanguage = language;
        mWidth = width;
        mRowHeight = rowHeight;
        mTopRow = topRow;
        mAlphabetKeyboards = new KPlusKeyboard[mEnabledBuilders.length];
        Arrays.fill(mGenericKeyboards, null);
        if (mInputView != null) {
            show(mCurrent);
        }
    }

    /**
     * Picks the keyboard of the editor's mode: 1 text, 3 phone, 4 URL, 5 e-mail, 6 short message,
     * 7 date-time, 8 numbers. A restart of the same mode keeps the keyboard shown.
     */
    public void setKeyboardMode(int mode, EditorInfo attr, boolean restarting) {
        KPlusInputMethodService.modeEmailUrl = mode == MODE_URL || mode == MODE_EMAIL;
        final boolean keep = restarting && mode == mMode;
        mMode = mode;
        show(keep ? mCurrent : mainKeyboardOf(mode));
    }

    private static int mainKeyboardOf(int mode) {
        switch (mode) {
            case MODE_PHONE:
                return PHONE;
            case MODE_DATETIME:
                return DATETIME;
            case MODE_NUMBERS:
                return NUMBERS;
            default:
                return ALPHABET;
        }
    }

    public KPlusKeyboard nextKeyboard(EditorInfo currentEditorInfo, NextKeyboardType type) {
        final int alphabets = mEnabledBuilders.length;
        switch (type) {
            case Symbols:
                return show(mCurrent == SYMBOLS ? ALPHABET : SYMBOLS);
            case Symbols2:
                return show(mCurrent == SYMBOLS2 ? SYMBOLS : SYMBOLS2);
            case Numbers:
                return show(mCurrent == NUMBERS ? ALPHABET : NUMBERS);
            case Arrows:
                return show(mCurrent == ARROWS ? ALPHABET : ARROWS);
            case OtherMode:
                return show(mCurrent == ALPHABET ? SYMBOLS : ALPHABET);
            case OtherModeNumbers:
                return show(mCurrent == ALPHABET ? NUMBERS : ALPHABET);
            case AnyInsideMode:
                if (mCurrent == SYMBOLS || mCurrent == SYMBOLS2) {
                    return show(mCurrent == SYMBOLS ? SYMBOLS2 : SYMBOLS);
                }
                if (mCurrent == ALPHABET) {
                    mAlphabetIndex = (mAlphabetIndex + 1) % alphabets;
                }
                return show(mCurrent);
            case Any:
            case PreviousAny: {
                // the cycle: the alphabet keyboards, symbols, symbols 2
                final int count = alphabets + 2;
                int position = mCurrent == ALPHABET ? mAlphabetIndex
                        : mCurrent == SYMBOLS ? alphabets : mCurrent == SYMBOLS2 ? alphabets + 1 : 0;
                position = (position + (type == NextKeyboardType.Any ? 1 : count - 1)) % count;
                if (position < alphabets) {
                    mAlphabetIndex = position;
                    return show(ALPHABET);
                }
                return show(position == alphabets ? SYMBOLS : SYMBOLS2);
            }
            default:
                // Alphabet: back to the letters; on the letters, the next alphabet keyboard
                if (mCurrent == ALPHABET) {
                    mAlphabetIndex = (mAlphabetIndex + 1) % alphabets;
                }
                return show(ALPHABET);
        }
    }

    /**
     * Switches between the two symbols keyboards (from the others: to symbols 2).
     */
    public KPlusKeyboard nextAlterKeyboard(EditorInfo currentEditorInfo) {
        return show(mCurrent == SYMBOLS2 ? SYMBOLS : SYMBOLS2);
    }

    /**
     * Shows the enabled alphabet keyboard with the given id (the one shown, if none has it).
     */
    public KPlusKeyboard nextAlphabetKeyboard(EditorInfo currentEditorInfo, String keyboardId) {
        for (int i = 0; i < mEnabledBuilders.length; i++) {
            if (mEnabledBuilders[i].getId().equals(keyboardId)) {
                mAlphabetIndex = i;
            }
        }
        return show(ALPHABET);
    }

    public KeyboardAddOnAndBuilder[] getEnabledKeyboardsBuilders() {
        return mEnabledBuilders;
    }

    /**
     * On the letters, with more than one alphabet keyboard enabled, the letters key asks which.
     */
    public boolean shouldPopupForLanguageSwitch() {
        return isAlphabetMode() && mEnabledBuilders.length > 1;
    }

    /**
     * Space and Enter on a symbols keyboard of a text mode return to the letters.
     */
    public boolean isKeyCodeRequireSwitchingToAlphabet(int keyCode) {
        return isSymbolsMode() && mainKeyboardOf(mMode) == ALPHABET && (keyCode == 32 || keyCode == 10);
    }

    public KPlusKeyboard getCurrentKeyboard() {
        return getKeyboard(mCurrent);
    }

    public boolean isAlphabetMode() {
        return mCurrent == ALPHABET;
    }

    public boolean isSymbolsMode() {
        return mCurrent == SYMBOLS || mCurrent == SYMBOLS2;
    }

    public boolean isNumbersMode() {
        return mCurrent == NUMBERS;
    }

    public boolean isArrowsMode() {
        return mCurrent == ARROWS;
    }

    /**
     * Whether the alphabet keyboard in use is the Korean one (also while its symbols are shown).
     */
    public boolean isHangulMode() {
        return mEnabledBuilders[mAlphabetIndex] == mHangul;
    }

    /**
     * Drops the keyboards not shown; they are built again when needed.
     */
    public void onLowMemory() {
        for (int i = 0; i < mGenericKeyboards.length; i++) {
            if (i != mCurrent) mGenericKeyboards[i] = null;
        }
        for (int i = 0; i < mAlphabetKeyboards.length; i++) {
            if (mCurrent != ALPHABET || i != mAlphabetIndex) mAlphabetKeyboards[i] = null;
        }
    }

    private KPlusKeyboard getKeyboard(int which) {
        if (which == ALPHABET) {
            if (mAlphabetKeyboards[mAlphabetIndex] == null) {
                mAlphabetKeyboards[mAlphabetIndex] = mEnabledBuilders[mAlphabetIndex].createKeyboard(mWidth, mRowHeight, mTopRow);
            }
            return mAlphabetKeyboards[mAlphabetIndex];
        }
        if (mGenericKeyboards[which] == null) {
            mGenericKeyboards[which] = new GenericKeyboard(mIME, GENERIC_LAYOUTS[which], mWidth, mRowHeight, mTopRow,
                    GENERIC_NAMES[which], SENTENCE_SEPARATORS);
        }
        return mGenericKeyboards[which];
    }

    // makes the keyboard the current one and sets it, in the condensed mode, on the view
    private KPlusKeyboard show(int which) {
        mCurrent = which;
        final KPlusKeyboard keyboard = getKeyboard(which);
        if (mInputView != null) {
            mIME.setKeyboardStuffBeforeSetToView(keyboard);
            mInputView.setKeyboard(keyboard);
        }
        return keyboard;
    }
}
