package com.talnerix.keyboardplussamsung.addons;

import android.content.Context;
import android.support.annotation.Nullable;

/**
 * Resources must be loaded through getPackageContext, which may return null.
 */
public interface AddOn {

    /**
     * Zero marks a missing resource; Android never assigns 0 to a real resource ID.
     */
    public static final int INVALID_RES_ID = 0;

    /**
     * @return A unique name for the AddOn
     */
    public String getId();

    /**
     * @return A displayable short name for the AddOn
     */
    public String getName();

    /**
     * @return A descriptive text about the AddOn
     */
    public String getDescription();

    /**
     * @return The package name of the AddOn
     */
    public String getPackageName();

    /**
     * @return The context required for loading AddOn resources, or null.
     */
    @Nullable public Context getPackageContext();

    /**
     * @return The relative sort order of the AddOn
     */
    public int getSortIndex();

}
