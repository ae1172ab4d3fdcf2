package com.pelsavia.FnPS;

/**
 * One product of the inventory that GooglePurchaseManager keeps for native code.
 */
public class InventoryInfo
{
    public enum InventoryStatus
    {
        BOUGHT,
        AVAILABLE
    }

    public InventoryStatus mStatus = InventoryStatus.AVAILABLE;
    // Whole currency units
    public long mPrice = 0;
    public String mPriceString = "";
    public String mType = "";
    // Set only when bought
    public String mJsonPurchaseInfo = "";
    public String mPurchaseSignature = "";
}
