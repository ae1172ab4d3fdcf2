/*
 * Stand-in for the in-app billing client (the Play Store's billing service is not rebuilt here):
 * a product as the store describes it in JSON.
 */
package com.pelsavia.FnPS.util;

import org.json.JSONException;
import org.json.JSONObject;

public class SkuDetails
{
    private final String mSku;
    private final String mType;
    private final String mPrice;
    private final long mPriceAmountMicros;

    public SkuDetails(String itemType, String json) throws JSONException
    {
        JSONObject object = new JSONObject(json);
        mSku = object.getString("productId");
        mType = object.optString("type", itemType);
        mPrice = object.getString("price");
        mPriceAmountMicros = object.getLong("price_amount_micros");
    }

    public String getSku()
    {
        return mSku;
    }

    public String getType()
    {
        return mType;
    }

    public String getPrice()
    {
        return mPrice;
    }

    public long getPriceAmountMicros()
    {
        return mPriceAmountMicros;
    }
}
