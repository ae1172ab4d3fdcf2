/*
 * Drives GooglePurchaseManager against IabHelper's in-memory store and catalogue, with the native
 * side recorded by NativeEngine. setUp fills the catalogue with two products, sets three engine
 * product keys (one with no catalogue entry), and initializes the manager with a handler whose
 * messages are copied into a list. updated() reads the first argument of each
 * nativeOnPurchaseUpdated call, so a test clears the journal right before the step it wants to
 * observe. Tests idle the main looper after manager calls before asserting.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import com.pelsavia.FnPS.util.IabHelper;
import com.pelsavia.FnPS.util.Purchase;
import com.pelsavia.FnPS.util.SkuDetails;

import host.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class PurchaseTest
{
    private final List<Message> messages = new ArrayList<>();
    private Activity activity;
    private GooglePurchaseManager manager;

    @Before
    public void setUp() throws Exception
    {
        IabHelper.clearStore();
        // 1990000 micros is $1.99; the inventory test expects it as mPrice 1, and 3000000 as 3.
        IabHelper.addToCatalogue(new SkuDetails("inapp", "{\"productId\":\"movie.full\",\"type\":\"inapp\",\"price\":\"$1.99\",\"price_amount_micros\":1990000}"));
        IabHelper.addToCatalogue(new SkuDetails("inapp", "{\"productId\":\"movie.extra\",\"type\":\"inapp\",\"price\":\"$3.00\",\"price_amount_micros\":3000000}"));
        clearJournal();

        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The message is copied because the handler recycles the one it dispatches once handling
        // returns.
        Handler handler = new Handler(Looper.getMainLooper(), message -> messages.add(Message.obtain(message)));
        manager = new GooglePurchaseManager(activity, "PUBLIC_KEY", handler);
        manager.initialize();
        ShadowLooper.idleMainLooper();
    }

    /** A fresh journal that still holds the engine's product keys. */
    private static void clearJournal()
    {
        NativeEngine.clear();
        // "movie.unknown" has no catalogue entry, so the tests can check how a key unknown to the
        // store is treated.
        NativeEngine.setProductKeys("movie.full", "movie.extra", "movie.unknown");
    }

    private static List<Object> updated()
    {
        return NativeEngine.args("GooglePurchaseManager.nativeOnPurchaseUpdated", 0);
    }

    private static void recordPurchase(String sku) throws Exception
    {
        IabHelper.recordPurchase(new Purchase("inapp", "{\"productId\":\"" + sku + "\",\"purchaseState\":0}", "signature-" + sku));
    }

    @Test
    public void initializeQueriesTheListedKeysIntoTheInventory()
    {
        // After initialize, only the two keys known to the catalogue are reported as updated.
        assertEquals(Arrays.asList("movie.full", "movie.extra"), updated());
        InventoryInfo full = manager.getInventoryInfo("movie.full");
        assertEquals(InventoryInfo.InventoryStatus.AVAILABLE, full.mStatus);
        assertEquals(1, full.mPrice);
        assertEquals("$1.99", full.mPriceString);
        assertEquals("inapp", full.mType);
        assertEquals(3, manager.getInventoryInfo("movie.extra").mPrice);
        // A key the store does not know gets no inventory entry.
        assertNull(manager.getInventoryInfo("movie.unknown"));
        assertFalse(manager.purchased("movie.full"));
    }

    @Test
    public void purchaseAsksTheAppWhoseResultStartsTheStoreFlowForTheKeyThatEndsUnpaid()
    {
        manager.purchase("movie.full");
        ShadowLooper.idleMainLooper();
        assertEquals(1, messages.size());
        Message message = messages.get(0);
        // The purchase request goes to the app as a message whose what and arg1 are both 10002,
        // with an intent naming the key.
        assertEquals(10002, message.what);
        assertEquals(10002, message.arg1);
        Intent request = (Intent) message.obj;
        assertEquals("movie.full", request.getStringExtra("PurchaseKey"));

        clearJournal();
        // A cancelled result, or an OK result whose intent has no key, must not start the store
        // flow.
        manager.handleActivityResult(10002, Activity.RESULT_CANCELED, request);
        manager.handleActivityResult(10002, Activity.RESULT_OK, new Intent());
        ShadowLooper.idleMainLooper();
        assertNull(shadowOf(activity).getNextStartedActivityForResult());

        manager.handleActivityResult(10002, Activity.RESULT_OK, request);
        ShadowLooper.idleMainLooper();
        ShadowActivity.IntentForResult flow = shadowOf(activity).getNextStartedActivityForResult();
        // Only an OK result carrying the request intent starts the store flow for that key, with
        // request code 10001.
        assertEquals("movie.full", flow.intent.getStringExtra("ITEM_ID"));
        assertEquals(10001, flow.requestCode);

        // An OK store result with no data reports no update and leaves the key unpaid.
        manager.handleActivityResult(10001, Activity.RESULT_OK, null);
        ShadowLooper.idleMainLooper();
        assertTrue(updated().isEmpty());
        assertFalse(manager.purchased("movie.full"));
    }

    @Test
    public void recordedPurchaseShowsAsBoughtAfterUpdateAndOnlyBoughtKeysAreConsumed() throws Exception
    {
        recordPurchase("movie.full");
        // The test expects the purchase to show after idling 500 ms, and two further key queries
        // in the second after that.
        manager.update(500, 2);
        ShadowLooper.idleMainLooper(500, TimeUnit.MILLISECONDS);
        assertTrue(manager.purchased("movie.full"));
        InventoryInfo full = manager.getInventoryInfo("movie.full");
        assertEquals("signature-movie.full", full.mPurchaseSignature);
        assertTrue(full.mJsonPurchaseInfo.contains("\"purchaseState\":0"));
        assertFalse(manager.purchased("movie.extra"));
        int queries = NativeEngine.calls("GooglePurchaseManager.nativeGetAllKeys").size();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(queries + 2, NativeEngine.calls("GooglePurchaseManager.nativeGetAllKeys").size());

        clearJournal();
        // Of the three keys, only the one bought is consumed and reported.
        manager.consumePurchases(Arrays.asList("movie.full", "movie.extra", "movie.unknown"));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList("movie.full"), updated());

        clearJournal();
        // A new update after consuming finds the key no longer bought.
        manager.update(10, 1);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertFalse(manager.purchased("movie.full"));
    }

    @Test
    public void purchasesUpdatedBroadcastQueriesAgainAndDeinitializeDropsTheInventory()
    {
        clearJournal();
        // The store's purchases-updated broadcast makes the manager query again, and only the two
        // catalogue keys are reported.
        activity.sendBroadcast(new Intent("com.android.vending.billing.PURCHASES_UPDATED"));
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("movie.full", "movie.extra"), updated());

        manager.deinitialize();
        // deinitialize sets the inventory to null; close is called after it.
        assertNull(manager.getInventory());
        manager.close();
    }
}
