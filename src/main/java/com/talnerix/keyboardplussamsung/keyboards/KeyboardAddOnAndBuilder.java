package com.talnerix.keyboardplussamsung.keyboards;

import android.content.Context;

import com.talnerix.keyboardplussamsung.addons.AddOnImpl;

/**
 * Describes an alphabet keyboard (its layout XML, name, icon and letter rules) and builds it.
 */
public class KeyboardAddOnAndBuilder extends AddOnImpl {

    private final int mLayoutResId;
    private final int mIconResId;
    private final String mSentenceSeparators;
    private final String mAdditionalWordLetters;

    public KeyboardAddOnAndBuilder(Context context, String id, String name, String description, int layoutResId,
                                   int iconResId, String sentenceSeparators, String additionalWordLetters,
                                   int sortIndex) {
        super(context, id, name, description, sortIndex);
        mLayoutResId = layoutResId;
        mIconResId = iconResId;
        mSentenceSeparators = sentenceSeparators;
        mAdditionalWordLetters = additionalWordLetters;
    }

    /**
     * Builds the keyboard for the given width, row height and top-row setting.
     */
    public KPlusKeyboard createKeyboard(int width, int rowHeight, boolean topRow) {
        return new KPlusKeyboard(getPackageContext(), mLayoutResId, width, rowHeight, topRow, getName(), mIconResId,
                mSentenceSeparators, mAdditionalWordLetters);
    }
}
