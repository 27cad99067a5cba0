package com.talnerix.keyboardplussamsung.keyboards;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.content.res.XmlResourceParser;
import android.text.TextUtils;
import android.util.Xml;

import com.talnerix.keyboardplussamsung.R;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * A keyboard of the service: a layout with its name, icon and context, its shift and caps-lock
 * state, its sentence separators and word letters, the top row of quick tabs (when shown) and the
 * condensed layouts.
 */
public class KPlusKeyboard extends Keyboard {

    public static final int KEY_TYPE_NORMAL = 0;
    public static final int KEY_TYPE_FUNCTION = 1;
    public static final int KEY_TYPE_ACTION = 2;
    public static final int KEY_TYPE_TOP_ROW = 3;
    public static final int KEY_TYPE_TOP_NAV = 4;

    // the quick tabs of the top row: theme manager, numbers, emoji, arrows, quick settings, close
    private static final int[] TOP_ROW_CODES = {-300, -301, -302, -303, -304, -305};
    private static final String[] TOP_ROW_LABELS = {"Themes", "123", "\u263a", "\u2190\u2192", "\u2699", "\u2715"};

    // the share of the width the keys keep in a condensed layout
    private static final float CONDENSE_FACTOR = 0.8f;

    private final Context mKeyboardContext;
    private final String mName;
    private final int mIconResId;
    private final HashSet<Character> mSentenceSeparators = new HashSet<Character>();
    private final String mAdditionalWordLetters;
    private final int mWidth;
    private final int mTopRowHeight;
    private final List<Key> mTopRowKeys = new ArrayList<Key>();
    private boolean mShiftLocked;
    private CondenseType mCondenseType = CondenseType.None;

    /**
     * @param width                 the width to lay the keys out in
     * @param rowHeight             the height of a row of keys
     * @param topRow                whether the top row of quick tabs is shown above the keys
     * @param sentenceSeparators    the characters that end a sentence
     * @param additionalWordLetters characters, other than letters, that are part of a word
     */
    public KPlusKeyboard(Context context, int xmlLayoutResId, int width, int rowHeight, boolean topRow,
                         String name, int iconResId, String sentenceSeparators, String additionalWordLetters) {
        super(context, xmlLayoutResId, width, rowHeight);
        mKeyboardContext = context;
        mName = name;
        mIconResId = iconResId;
        for (int i = 0; i < sentenceSeparators.length(); i++) {
            mSentenceSeparators.add(sentenceSeparators.charAt(i));
        }
        mAdditionalWordLetters = additionalWordLetters;
        mWidth = width;
        for (android.inputmethodservice.Keyboard.Key key : getKeys()) {
            ((AnyKey) key).keepLayoutPosition();
        }
        if (topRow) {
            mTopRowHeight = rowHeight * 3 / 4;
            addTopRow();
        } else {
            mTopRowHeight = 0;
        }
    }

    // puts the quick tabs in a row above the keys, which move down by its height
    private void addTopRow() {
        for (android.inputmethodservice.Keyboard.Key key : getKeys()) {
            key.y += mTopRowHeight;
        }
        final Row row = new Row(this);
        row.defaultHeight = mTopRowHeight;
        row.defaultHorizontalGap = 0;
        row.verticalGap = 0;
        int x = 0;
        for (int i = 0; i < TOP_ROW_CODES.length; i++) {
            // the last tab takes what the division leaves
            row.defaultWidth = i == TOP_ROW_CODES.length - 1 ? mWidth - x : mWidth / TOP_ROW_CODES.length;
            final AnyKey key = new AnyKey(row);
            key.codes = new int[]{TOP_ROW_CODES[i]};
            key.label = TOP_ROW_LABELS[i];
            // the theme manager and close tabs lead out of the keyboard
            key.type = (i == 0 || i == TOP_ROW_CODES.length - 1) ? KEY_TYPE_TOP_NAV : KEY_TYPE_TOP_ROW;
            key.x = x;
            key.y = 0;
            key.keepLayoutPosition();
            x += key.width;
            mTopRowKeys.add(key);
        }
        getKeys().addAll(0, mTopRowKeys);
    }

    @Override
    protected android.inputmethodservice.Keyboard.Key createKeyFromXml(Resources res, Row parent, int x, int y,
                                                                       XmlResourceParser parser) {
        return new AnyKey(res, parent, x, y, parser);
    }

    @Override
    public int getHeight() {
        return super.getHeight() + mTopRowHeight;
    }

    /**
     * The height of the top row of quick tabs, 0 when it is not shown.
     */
    public int getTopRowHeight() {
        return mTopRowHeight;
    }

    public String getKeyboardName() {
        return mName;
    }

    public int getKeyboardIconResId() {
        return mIconResId;
    }

    /**
     * The context the keyboard's resources come from.
     */
    public Context getKeyboardContext() {
        return mKeyboardContext;
    }

    public HashSet<Character> getSentenceSeparators() {
        return mSentenceSeparators;
    }

    /**
     * Whether the character is part of a word on this keyboard; all others separate words.
     */
    public boolean isStartOfWordLetter(char keyValue) {
        return Character.isLetter(keyValue) || mAdditionalWordLetters.indexOf(keyValue) >= 0;
    }

    public boolean isShiftLocked() {
        return mShiftLocked;
    }

    public boolean setShiftLocked(boolean shiftLocked) {
        if (mShiftLocked == shiftLocked) return false;
        mShiftLocked = shiftLocked;
        return true;
    }

    /**
     * Lays the keys (not the top row) out as the condensed mode says, from their layout positions:
     * compacted keys keep CONDENSE_FACTOR of their width and move to one side; split keys do too,
     * the left half of each row to the left edge and the right half to the right edge.
     */
    public void setCondensedKeys(CondenseType type) {
        if (type == mCondenseType) return;
        mCondenseType = type;
        for (android.inputmethodservice.Keyboard.Key k : getKeys()) {
            if (mTopRowKeys.contains(k)) continue;
            final AnyKey key = (AnyKey) k;
            final int x = key.mLayoutX;
            final int width = key.mLayoutWidth;
            switch (type) {
                case Split:
                    key.width = Math.round(width * CONDENSE_FACTOR);
                    if (x + width / 2 < mWidth / 2) {
                        key.x = Math.round(x * CONDENSE_FACTOR);
                    } else {
                        key.x = mWidth - Math.round((mWidth - x) * CONDENSE_FACTOR);
                    }
                    break;
                case CompactToLeft:
                    key.width = Math.round(width * CONDENSE_FACTOR);
                    key.x = Math.round(x * CONDENSE_FACTOR);
                    break;
                case CompactToRight:
                    key.width = Math.round(width * CONDENSE_FACTOR);
                    key.x = mWidth - Math.round((mWidth - x) * CONDENSE_FACTOR);
                    break;
                default:
                    key.width = width;
                    key.x = x;
                    break;
            }
        }
    }

    /**
     * A key with its type (which picks the theme background), shifted codes and hint.
     */
    public static class AnyKey extends Keyboard.Key {
        /**
         * The codes typed while shifted, one per code, or null.
         */
        public int[] shiftedCodes;
        /**
         * One of the KEY_TYPE_ constants.
         */
        public int type = KEY_TYPE_NORMAL;
        /**
         * The small hint shown when key hints are on, or null.
         */
        public CharSequence hintLabel;

        // where the layout put the key, before any condensing
        private int mLayoutX;
        private int mLayoutWidth;

        public AnyKey(Row parent) {
            super(parent);
        }

        public AnyKey(Resources res, Row parent, int x, int y, XmlResourceParser parser) {
            super(res, parent, x, y, parser);
            final TypedArray a = res.obtainAttributes(Xml.asAttributeSet(parser), R.styleable.KeyboardLayoutKey);
            type = a.getInt(R.styleable.KeyboardLayoutKey_anyKeyType, KEY_TYPE_NORMAL);
            final String shifted = a.getString(R.styleable.KeyboardLayoutKey_anyShiftedCodes);
            if (!TextUtils.isEmpty(shifted)) {
                final String[] parts = shifted.split(",");
                shiftedCodes = new int[parts.length];
                for (int i = 0; i < parts.length; i++) {
                    shiftedCodes[i] = Integer.parseInt(parts[i].trim());
                }
            }
            hintLabel = a.getText(R.styleable.KeyboardLayoutKey_anyHintLabel);
            a.recycle();
        }

        private void keepLayoutPosition() {
            mLayoutX = x;
            mLayoutWidth = width;
        }
    }
}
