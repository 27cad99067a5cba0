/*
 * Base for add-ons that stores the identifying values given to its constructor and returns them
 * unchanged; subclasses add their own resources on top.
 */
package com.talnerix.keyboardplussamsung.addons;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * The common part of the add-ons (keyboards and themes): what AddOn asks, held as given.
 */
public abstract class AddOnImpl implements AddOn {

    private final Context mPackageContext;
    private final String mId;
    private final String mName;
    private final String mDescription;
    private final int mSortIndex;

    protected AddOnImpl(Context packageContext, String id, String name, String description, int sortIndex) {
        mPackageContext = packageContext;
        mId = id;
        mName = name;
        mDescription = description;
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
        // Asks the stored context for the name on each call instead of keeping it, so it relies on
        // that context being non-null.
        return mPackageContext.getPackageName();
    }

    @Nullable
    @Override
    public Context getPackageContext() {
        return mPackageContext;
    }

    @Override
    public int getSortIndex() {
        return mSortIndex;
    }
}
