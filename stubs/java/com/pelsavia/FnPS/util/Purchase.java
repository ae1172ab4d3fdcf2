/*
 * Stand-in for the in-app billing client (the Play Store's billing service is not rebuilt here):
 * a purchase, kept with the JSON and signature it was made from.
 */
package com.pelsavia.FnPS.util;

import org.json.JSONException;
import org.json.JSONObject;

public class Purchase
{
    private final String mOriginalJson;
    private final String mSignature;
    private final String mSku;
    private final int mPurchaseState;

    public Purchase(String itemType, String jsonPurchaseInfo, String signature) throws JSONException
    {
        JSONObject object = new JSONObject(jsonPurchaseInfo);
        mOriginalJson = jsonPurchaseInfo;
        mSignature = signature;
        mSku = object.getString("productId");
        mPurchaseState = object.getInt("purchaseState");
    }

    public String getSku()
    {
        return mSku;
    }

    public int getPurchaseState()
    {
        return mPurchaseState;
    }

    public String getOriginalJson()
    {
        return mOriginalJson;
    }

    public String getSignature()
    {
        return mSignature;
    }
}
