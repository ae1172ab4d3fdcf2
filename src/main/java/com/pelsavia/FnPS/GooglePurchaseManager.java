/*
 * Bridges Google Play in-app billing, through IabHelper, to native code. initialize creates the
 * inventory map and helper and starts setup; on success a PURCHASES_UPDATED receiver is registered
 * and the inventory is queried, filling mInventory_ by SKU and notifying native code per SKU. A
 * purchase is posted as a Handler message, comes back through handleActivityResult to launch the
 * billing flow, and its result is routed to the helper. Calls into the helper are posted to the UI
 * thread. close clears the helper and the map, so the query methods need initialize first.
 */
package com.pelsavia.FnPS;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;

import com.pelsavia.FnPS.util.IabBroadcastReceiver;
import com.pelsavia.FnPS.util.IabHelper;
import com.pelsavia.FnPS.util.IabResult;
import com.pelsavia.FnPS.util.Inventory;
import com.pelsavia.FnPS.util.Purchase;
import com.pelsavia.FnPS.util.SkuDetails;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class GooglePurchaseManager
				implements IabHelper.OnConsumeMultiFinishedListener{

	/**
	 * Static, so it gates debug logging for every instance and inner listener.
	 */
	private static boolean debugMode_ = true;

	private Activity mainActivity_ = null;	
	private Handler activityHandler_ = null;
	
	// GooglePlay
	private IabHelper mHelper_ = null;
	/**
	 * Null before initialize and after close; purchased, getInventoryInfo, consumePurchases and
	 * updatePurchaseInventory dereference it directly.
	 */
	private Map<String, InventoryInfo> mInventory_ = null;

	private IabBroadcastReceiver mBroadcastReceiver_ = null;
	private String applicationKey_ = "";
	
	public GooglePurchaseManager(Activity activity, String key, Handler handler) {
		if(debugMode_) FnPLog.d(getClass().getName(), "Entering GooglePurchaseManager::GooglePurchaseManager");
		
		mainActivity_ = activity;
		activityHandler_ = handler;
		applicationKey_ = key;
	}

	class ListenBroadcastMsg implements
											IabBroadcastReceiver.IabBroadcastListener {
		private GooglePurchaseManager mPurchaseManager = null;
		
		public ListenBroadcastMsg(GooglePurchaseManager purchaseManager) {
			if(debugMode_) FnPLog.d(getClass().getName(), "Entering ListenBroadcastMsg::ListenSetupFinished");
			mPurchaseManager = purchaseManager;
		}
		/**
		 * A change broadcast schedules a single inventory query 10 ms later, since update(10, 1)
		 * runs its task once.
		 */
		@Override
		public void receivedBroadcast() {
			if(debugMode_) FnPLog.d(getClass().getName(), "Entering ListenBroadcastMsg::receivedBroadcast");
			// Received a broadcast notification that the inventory of items has changed
			// We might have to update the inventory
			mPurchaseManager.update(10, 1);
		}

	}
	
	class ListenSetupFinished implements
													IabHelper.OnIabSetupFinishedListener {
		
		private GooglePurchaseManager mPurchaseManager = null;
		
		public ListenSetupFinished(GooglePurchaseManager purchaseManager) {
			if(debugMode_) FnPLog.d(getClass().getName(), "Entering ListenSetupFinished::ListenSetupFinished");
			mPurchaseManager = purchaseManager;
		}
		
		@Override
		public void onIabSetupFinished(IabResult result) {
			if(debugMode_) FnPLog.d(getClass().getName(), "Entering ListenSetupFinished::onIabSetupFinished");
			
			if (!result.isSuccess()) {
				// Oh noes, there was a problem.
				FnPLog.e(getClass().getName(), "Error when setting up the listener: " + result.toString());
			} else {
				// The receiver is created and registered only after setup succeeds, and it is kept
				// on the manager.
				mPurchaseManager.mBroadcastReceiver_ = new IabBroadcastReceiver(new ListenBroadcastMsg(mPurchaseManager));
				IntentFilter broadcastFilter = new IntentFilter("com.android.vending.billing.PURCHASES_UPDATED");

				mainActivity_.registerReceiver(mPurchaseManager.mBroadcastReceiver_, broadcastFilter);
				
				// First inventory query; it needs the helper set up, which is why it runs from
				// this callback.
				queryPurchases();
			}
		}
	};
	
	public class ListenPurchaseInventory implements
														 IabHelper.QueryInventoryFinishedListener {
		
		private GooglePurchaseManager mPurchaseManager = null;
		
		public ListenPurchaseInventory(GooglePurchaseManager purchaseManager) {
			if(debugMode_) FnPLog.d(getClass().getName(), "Entering ListenPurchaseInventory::ListenPurchaseInventory");
			mPurchaseManager = purchaseManager;
		}
		
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if(debugMode_) FnPLog.d(getClass().getName(), "Entering ListenPurchaseInventory::onQueryInventoryFinished");

			if (result.isFailure()) {
				FnPLog.e(getClass().getName(), "Error when fetching purchase inventory: " + result.toString());
				return;
			}
			List<String> allKeys = mPurchaseManager.getAllKeys();
			if(allKeys == null) {
				return;
			}
			for(String key : allKeys) {
				// Keys without SKU details in the returned inventory are skipped and keep any
				// entry already stored.
				SkuDetails product = inventory.getSkuDetails(key);
				if(product != null) {
					InventoryInfo info = new InventoryInfo();
					boolean purchased = inventory.hasPurchase(key);
					info.mStatus = (purchased)?InventoryInfo.InventoryStatus.BOUGHT:InventoryInfo.InventoryStatus.AVAILABLE;
					// Integer division of micros keeps whole currency units only, e.g. 1,990,000
					// micros gives 1.
					info.mPrice = product.getPriceAmountMicros()/1000000;
					info.mPriceString = product.getPrice();
					info.mType = product.getType();
					
					if(purchased) {
						Purchase pu = inventory.getPurchase(key);
						// The raw JSON and signature are stored so consumePurchases can later
						// rebuild a Purchase object from them.
						info.mJsonPurchaseInfo = pu.getOriginalJson();
						info.mPurchaseSignature = pu.getSignature();
					}
					// Replaces any earlier entry for this SKU with a fresh one.
					mPurchaseManager.addInventory(product.getSku(), info);
					// Notify the purchase update
					nativeOnPurchaseUpdated(key);
				}
			}
		}
	}
	
	class ListenPurchaseFinished implements IabHelper.OnIabPurchaseFinishedListener {
		
		private GooglePurchaseManager mPurchaseManager = null;
		
		public ListenPurchaseFinished(GooglePurchaseManager purchaseManager) {
			if(debugMode_) FnPLog.d(getClass().getName(), "Entering ListenPurchaseFinished::ListenPurchaseFinished");
			mPurchaseManager = purchaseManager;
		}
		
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if(debugMode_) FnPLog.d(getClass().getName(), "Entering ListenPurchaseFinished::onIabPurchaseFinished");
			// A failed or cancelled purchase changes nothing and notifies nobody.
			if (result.isFailure()) {
				return;
			}
			// purchase state 0 means purchased
			if(info.getPurchaseState() == 0) {
				// add to the inventory
				updatePurchaseInventory(info);
				// Call x-platform function
				nativeOnPurchaseUpdated(info.getSku());
			}
		}
	}
	
	public void addInventory(String key, InventoryInfo info) {
		FnPLog.v(getClass().getName(), "New inventory item " + key + " Price " + info.mPriceString + " status " + info.mStatus);
		mInventory_.put(key, info);
	}
	
	public void close() {
		if(debugMode_) FnPLog.d(getClass().getName(), "Entering GooglePurchaseManager::close");
		
		// Destroy the Google Play api
		if(mHelper_ != null) {
			// Errors from dispose are swallowed so that the helper and the map are still cleared.
			try {
				mHelper_.dispose();
			} catch (Exception exception) {
			}
			mHelper_ = null;
		}
		mInventory_ = null;
	}
	
	public void consumePurchases(List<String> keys) {
		// Gather all the purchases that we need to consume
		final ArrayList<Purchase> purchases = new ArrayList<Purchase>();
		for(String key : keys) {
			InventoryInfo item = mInventory_.get(key);
			// Only items recorded as bought are gathered; a Purchase that cannot be built from the
			// stored data is logged and skipped.
			if(item != null && item.mStatus == InventoryInfo.InventoryStatus.BOUGHT) {
				Purchase purchase;
				try {
					purchase = new Purchase(item.mType, item.mJsonPurchaseInfo, item.mPurchaseSignature);
					purchases.add(purchase);
				} catch (Exception e) {
					FnPLog.e(getClass().getName(), "Error when consuming purchase for : " + key + ". Error : " + e.getMessage());
				}
			}
		}
		// Consumption starts only when at least one purchase was gathered; its outcome arrives in
		// onConsumeMultiFinished.
		if(purchases.size() > 0) {
			class ConsumeRunnable implements Runnable {
				private GooglePurchaseManager purchaseManager;

				public ConsumeRunnable(GooglePurchaseManager manager) {
					purchaseManager = manager;
				}
				public void run() {
					try {
						mHelper_.consumeAsync(purchases, purchaseManager);
					} catch (Exception e) {
						FnPLog.e(getClass().getName(), "Exception in the consumption flow " + e.getMessage());
					}
				};
			}
			mainActivity_.runOnUiThread(new ConsumeRunnable(this));
		}
	}
	
	public void deinitialize() {
		FnPLog.v(getClass().getName(), "Deinitialize");
		close();
	}
	
	/**
	 * Also runs close when the object is garbage-collected, so the helper is disposed even without
	 * deinitialize.
	 */
	@Override
	protected void finalize() {
		close();
	}
	
	public Map<String, InventoryInfo> getInventory() {
		return mInventory_;
	}
	
	public InventoryInfo getInventoryInfo(String id) {
		return mInventory_.get(id);
	}
	
	private List<String> getAllKeys() {
		List<String> result;
		// The native side may return null; an empty list is substituted so callers can iterate
		// without a check.
		result = nativeGetAllKeys();
		if(result == null) {
			result = new ArrayList<String>();
		}
		return result;
	}
	
	/**
	 * Request code 10002 is the one purchase() puts on its message; 10001 is the request code the
	 * purchase flow is launched with, so both legs of a purchase pass through here.
	 */
	public void handleActivityResult(final int requestCode,
			final int resultCode,
			final Intent data) {
		if(debugMode_) FnPLog.d(getClass().getName(), "Entering GooglePurchaseManager::handleActivityResult");
		
		class ActivityResultRunnable implements Runnable {
			private int requestCode;
			private int resultCode;
			private Intent data;
			private GooglePurchaseManager purchaseManager;
			
			public ActivityResultRunnable(GooglePurchaseManager manager, int req, int res, Intent intent) {
				purchaseManager = manager;
				requestCode = req;
				resultCode = res;
				data = intent;
			} 
			public void run() {
				// 10002 requests a purchase, 10001 is the purchase flow result
				if(requestCode == 10002 && resultCode == Activity.RESULT_OK) {
					if(data != null && data.hasExtra("PurchaseKey")) {
						String sku = data.getStringExtra("PurchaseKey");
						// Always true in this branch, since the branch is taken only for request
						// code 10002.
						boolean force = requestCode == 10002;
						try {
							// Launching with 10001 routes the flow's later result to the helper
							// branch below; the developer payload is empty.
							mHelper_.launchPurchaseFlow(mainActivity_, sku, 10001, new ListenPurchaseFinished(purchaseManager), "", force);
						} catch (Exception e) {
							FnPLog.e(getClass().getName(), "Exception in the purchase flow for " + sku + " : " + e.getMessage());
						}
					}
					else {
						FnPLog.e(getClass().getName(), "Unable to purchase, data is invalid");
					}
				}
				else if(requestCode == 10001 && mHelper_ != null) {
					mHelper_.handleActivityResult(requestCode, resultCode, data);
				}
			}
		}
		mainActivity_.runOnUiThread(new ActivityResultRunnable(this, requestCode, resultCode, data));
	}
	
	public void initialize() {
		FnPLog.v(getClass().getName(), "Initialize");
		
		mInventory_ = new HashMap<String, InventoryInfo>();
		
		mHelper_ = new IabHelper(mainActivity_, applicationKey_);
		// Runs after the helper exists so that the key reaches the helper as well as the field.
		setPublicKey(applicationKey_);
		mHelper_.startSetup(new ListenSetupFinished(this));
	}
	
	private native void nativeOnPurchaseUpdated(String sku);
	private native List<String> nativeGetAllKeys();
	
	@Override
	public void onConsumeMultiFinished(List<Purchase> purchases, List<IabResult> results) {
		// The purchase and result lists are read by the same index, and each purchase is written
		// back and reported whatever its result.
		for(int a=0;a<purchases.size();a++) {
			Purchase pu = purchases.get(a);
			IabResult re = results.get(a);
			// add to inventory
			updatePurchaseInventory(pu);
			// Call x-platform function
			nativeOnPurchaseUpdated(pu.getSku());
		}
	}
	
	public void purchase(String key) {
		if(mainActivity_ != null) {
			Intent intent = new Intent();
			intent.putExtra("PurchaseKey", key);
			// Message what and arg1 are both 10002; the intent carries the SKU under
			// "PurchaseKey", the extra that handleActivityResult reads.
			activityHandler_.obtainMessage(10002, 10002, 0, intent).sendToTarget();
		}
		else {
			FnPLog.e(getClass().getName(), "Error when trying to purchase " + key + " : MainActivity not set");
		}
	}
	
	public boolean purchased(String id) {
		InventoryInfo item = mInventory_.get(id);
		return (item!=null && item.mStatus == InventoryInfo.InventoryStatus.BOUGHT);
	}
	
	void queryPurchases() {
		if(debugMode_) FnPLog.d(getClass().getName(), "Entering GooglePurchaseManager::queryPurchases");
		
		class QueryPurchasesRunnable implements Runnable {
			private GooglePurchaseManager purchaseManager;
			
			public QueryPurchasesRunnable(GooglePurchaseManager manager) {
				purchaseManager = manager;
			} 
			public void run() {
				try {
					mHelper_.queryInventoryAsync(true, getAllKeys(), null,  new ListenPurchaseInventory(purchaseManager));
				} catch (Exception e) {
					FnPLog.e(getClass().getName(), "Exception in queryPurchases() " + e.getMessage());
				}
			};
		}
		mainActivity_.runOnUiThread(new QueryPurchasesRunnable(this));
	}
	
	public void setPublicKey(String inKey) {
		if(debugMode_) FnPLog.d(getClass().getName(), "Entering GooglePurchaseManager::setPublicKey");
		
		if(mHelper_ != null) mHelper_.setPublicKey(inKey);
		applicationKey_ = inKey;
	}

	/**
	 * The SKU must already be in the map; a state other than 0 marks the item available but leaves
	 * its stored JSON and signature in place.
	 */
	private void updatePurchaseInventory(Purchase info) {
		String sku = info.getSku();
		InventoryInfo item = mInventory_.get(sku);
		boolean bought = (info.getPurchaseState() == 0);
		item.mStatus = (bought)?InventoryInfo.InventoryStatus.BOUGHT:InventoryInfo.InventoryStatus.AVAILABLE;
		if(bought) {
			item.mJsonPurchaseInfo = info.getOriginalJson();
			item.mPurchaseSignature = info.getSignature();
		}
		mInventory_.put(sku, item);
	}

	/**
	 * Runs the inventory query count times, delay milliseconds apart; e.g. update(500, 3) starts
	 * with cpt 2 and queries at 500, 1000 and 1500 ms.
	 */
	public void update(final int delay, final int count) {
		class UpdateRunnable implements Runnable {
			Activity activity_;
			Handler activityHandler_;
			int delayMs_;
			int cpt_;
			UpdateRunnable(Activity activity, Handler activityHandler, int delayMS, int cpt) {
				activity_ = activity;
				activityHandler_ = activityHandler;
				delayMs_ = delayMS;
				cpt_ = cpt;
			} 
			public void run() {
				class QueryRunnable implements Runnable {
					public void run() {
						// defer the actual query
						queryPurchases();
					}
				}
				activity_.runOnUiThread(new QueryRunnable());
				// The counter drops after each query; reposting stops once it is below zero, so a
				// starting value of 0 gives exactly one run.
				cpt_--;
				if(cpt_>=0) {
					activityHandler_.postDelayed(this, delayMs_);
				}
			}
		}
		// count minus one is passed because the first run is scheduled here rather than by the
		// task itself.
		UpdateRunnable toRun = new UpdateRunnable(mainActivity_, activityHandler_, delay, count-1);
		activityHandler_.postDelayed(toRun, delay);
	}
}
