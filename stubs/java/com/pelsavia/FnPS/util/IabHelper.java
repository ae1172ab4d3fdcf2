/*
 * Stand-in for the in-app billing client and the Play Store's billing service behind it, which is
 * not rebuilt here. It answers unpaid: it lists the products of its catalogue, a purchase flow ends
 * unpaid, and a purchase is recorded only by a test's own call to recordPurchase. It checks no key
 * or signature, and so passes none.
 */
package com.pelsavia.FnPS.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class IabHelper
{
    public static final int BILLING_RESPONSE_RESULT_OK = 0;
    public static final int BILLING_RESPONSE_RESULT_USER_CANCELED = 1;
    public static final int IABHELPER_UNKNOWN_PURCHASE_RESPONSE = -1006;

    public interface OnIabSetupFinishedListener
    {
        void onIabSetupFinished(IabResult result);
    }

    public interface QueryInventoryFinishedListener
    {
        void onQueryInventoryFinished(IabResult result, Inventory inventory);
    }

    public interface OnIabPurchaseFinishedListener
    {
        void onIabPurchaseFinished(IabResult result, Purchase info);
    }

    public interface OnConsumeMultiFinishedListener
    {
        void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results);
    }

    // The store: its catalogue, and the purchases it holds.
    private static final Map<String, SkuDetails> sCatalogue = new LinkedHashMap<>();
    private static final Map<String, Purchase> sPurchases = new LinkedHashMap<>();

    public static synchronized void addToCatalogue(SkuDetails details)
    {
        sCatalogue.put(details.getSku(), details);
    }

    public static synchronized void recordPurchase(Purchase purchase)
    {
        sPurchases.put(purchase.getSku(), purchase);
    }

    public static synchronized void clearStore()
    {
        sCatalogue.clear();
        sPurchases.clear();
    }

    private String mPublicKey;
    private boolean mSetupDone = false;
    // The purchase flow that waits for the store's screen to close.
    private OnIabPurchaseFinishedListener mPurchaseListener;
    private String mPurchaseSku;

    public IabHelper(Context context, String base64PublicKey)
    {
        mPublicKey = base64PublicKey;
    }

    public void setPublicKey(String base64PublicKey)
    {
        mPublicKey = base64PublicKey;
    }

    public void startSetup(OnIabSetupFinishedListener listener)
    {
        mSetupDone = true;
        listener.onIabSetupFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Setup successful."));
    }

    public void dispose()
    {
        mSetupDone = false;
    }

    private void checkSetupDone(String operation)
    {
        if (!mSetupDone)
        {
            throw new IllegalStateException("IAB helper is not set up. Can't perform operation: " + operation);
        }
    }

    public void queryInventoryAsync(boolean querySkuDetails, List<String> moreItemSkus, List<String> moreSubsSkus, QueryInventoryFinishedListener listener)
    {
        checkSetupDone("queryInventory");
        Inventory inventory = new Inventory();
        synchronized (IabHelper.class)
        {
            for (Purchase purchase : sPurchases.values())
            {
                inventory.addPurchase(purchase);
            }
            List<String> skus = new ArrayList<>(sPurchases.keySet());
            if (moreItemSkus != null)
            {
                skus.addAll(moreItemSkus);
            }
            for (String sku : skus)
            {
                if (querySkuDetails && sCatalogue.containsKey(sku))
                {
                    inventory.addSkuDetails(sCatalogue.get(sku));
                }
            }
        }
        listener.onQueryInventoryFinished(new IabResult(BILLING_RESPONSE_RESULT_OK, "Inventory refresh successful."), inventory);
    }

    /** Opens the store's purchase screen for the product; its result comes to handleActivityResult. */
    public void launchPurchaseFlow(Activity act, String sku, int requestCode, OnIabPurchaseFinishedListener listener, String extraData, boolean force)
    {
        checkSetupDone("launchPurchaseFlow");
        mPurchaseListener = listener;
        mPurchaseSku = sku;
        act.startActivityForResult(new Intent("com.android.vending.billing.PURCHASE").setPackage("com.android.vending").putExtra("ITEM_ID", sku), requestCode);
    }

    /** There is no store to pay in, so whatever the screen gives back, the flow ends unpaid. */
    public boolean handleActivityResult(int requestCode, int resultCode, Intent data)
    {
        if (mPurchaseListener == null)
        {
            return false;
        }
        OnIabPurchaseFinishedListener listener = mPurchaseListener;
        mPurchaseListener = null;
        listener.onIabPurchaseFinished(new IabResult(BILLING_RESPONSE_RESULT_USER_CANCELED, "Purchase of " + mPurchaseSku + " ended unpaid."), null);
        return true;
    }

    public void consumeAsync(List<Purchase> purchases, OnConsumeMultiFinishedListener listener)
    {
        checkSetupDone("consume");
        List<IabResult> results = new ArrayList<>();
        for (Purchase purchase : purchases)
        {
            synchronized (IabHelper.class)
            {
                boolean held = sPurchases.remove(purchase.getSku()) != null;
                results.add(held ? new IabResult(BILLING_RESPONSE_RESULT_OK, "Successful consume of sku " + purchase.getSku())
                        : new IabResult(IABHELPER_UNKNOWN_PURCHASE_RESPONSE, "No purchase of " + purchase.getSku() + " to consume"));
            }
        }
        listener.onConsumeMultiFinished(purchases, results);
    }
}
