/*
 * Stand-in for the Samsung IAP library's purchase result: the item and group that were bought.
 * The billing stand-in never makes one (every payment answers unpaid).
 */
package com.sec.android.iap.lib.vo;

public class PurchaseVo {

    private final String mItemGroupId;
    private final String mItemId;

    public PurchaseVo(String itemGroupId, String itemId) {
        mItemGroupId = itemGroupId;
        mItemId = itemId;
    }

    public String dump() {
        return "ItemGroupId  : " + mItemGroupId + "\n" + "ItemId       : " + mItemId;
    }
}
