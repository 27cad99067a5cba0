package com.talnerix.keyboardplussamsung.keyboards;

import android.content.Context;

import com.talnerix.keyboardplussamsung.addons.AddOn;

/**
 * Describes an alphabet keyboard (its layout XML, name, icon and letter rules) and builds it.
 */
public class KeyboardAddOnAndBuilder implements AddOn {

    private final Context mContext;
    private final String mId;
    private final String mName;
    private final String mDescription;
    private final int mLayoutResId;
    private final int mIconResId;
    private final String mSentenceSeparators;
    private final String mAdditionalWordLetters;
    private final int mSortIndex;

    public KeyboardAddOnAndBuilder(Context context, String id, String name, String description, int layoutResId,
                                   int iconResId, String sentenceSeparators, String additionalWordLetters,
                                   int sortIndex) {
        mContext = context;
        mId = id;
        mName = name;
        mDescription = description;
        mLayoutResId = layoutResId;
        mIconResId = iconResId;
        mSentenceSeparators = sentenceSeparators;
        mAdditionalWordLetters = additionalWordLetters;
        mSortIndex = sortIndex;
    }

    @Override
    public String getId() {
        return mId;
    }

    @Override
    public String getName() {
        return mName;
    }

    @Override
    public String getDescription() {
        return mDescription;
    }

    @Override
    public String getPackageName() {
        return mContext.getPackageName();
    }

    @Override
    public Context getPackageContext() {
        return mContext;
    }

    @Override
    public int getSortIndex() {
        return mSortIndex;
    }

    /**
     * Builds the keyboard for the given width, row height and top-row setting.
     */
    public KPlusKeyboard createKeyboard(int width, int rowHeight, boolean topRow) {
        return new KPlusKeyboard(mContext, mLayoutResId, width, rowHeight, topRow, mName, mIconResId,
                mSentenceSeparators, mAdditionalWordLetters);
    }
}
