package com.talnerix.keyboardplussamsung.keyboards;

import android.content.Context;
import android.content.res.Resources;
import android.util.SparseIntArray;

import com.talnerix.keyboardplussamsung.addons.AddOn;
import com.talnerix.keyboardplussamsung.utils.Log;

import java.util.Arrays;

/**
 * Helpers for reading keyboard resources that live in another package.
 */
public class KeyboardSupport {
    private static final String TAG = "KPlus_KeyboardSupport";

    /**
     * A theme package declares its own attributes, with other ids than ours. This returns the
     * remote package's ids of the attributes named as those in localStyleable (for use with the
     * remote context's obtainStyledAttributes), and puts remote id -> local id into attrIdMap.
     * Attributes the remote package lacks are left out.
     */
    public static int[] createBackwardCompatibleStyleable(int[] localStyleable, Context localCtx, Context remoteCtx, SparseIntArray attrIdMap) {
        final String remotePackage = remoteCtx.getPackageName();
        final Resources localRes = localCtx.getResources();
        final Resources remoteRes = remoteCtx.getResources();
        int[] remoteStyleable = new int[localStyleable.length];
        int count = 0;
        for (int localAttrId : localStyleable) {
            final String attrName = localRes.getResourceEntryName(localAttrId);
            final int remoteAttrId = remoteRes.getIdentifier(attrName, "attr", remotePackage);
            if (remoteAttrId == AddOn.INVALID_RES_ID) {
                Log.d(TAG, "The theme package " + remotePackage + " has no attribute " + attrName);
                continue;
            }
            remoteStyleable[count++] = remoteAttrId;
            attrIdMap.put(remoteAttrId, localAttrId);
        }
        remoteStyleable = Arrays.copyOf(remoteStyleable, count);
        // obtainStyledAttributes expects the attribute ids in ascending order, as aapt writes them
        Arrays.sort(remoteStyleable);
        return remoteStyleable;
    }
}
