/*
 * Watches Android connectivity broadcasts and reports the active network's kind to native code as
 * a short string. initialize stores the context, registers the receiver for connectivity changes
 * and reports the current state at once; each later broadcast, or a forceUpdate call, repeats the
 * same report through updateConnectivity. deinitialize unregisters the receiver and clears the
 * stored context, so forceUpdate and deinitialize both need a prior initialize.
 */
package com.pelsavia.FnPS;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

public class FnPNetworkHandler {
	
	private String TAG = "FnPNetworkHandler";
	
	private static native void nativeOnReportConnectivityChange(String info);
	
	/**
	 * Only connectivity-change intents trigger a report; any other action reaching this receiver
	 * is ignored.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver () {
		public void onReceive ( Context context, Intent intent ) {
			String action = intent.getAction();
			if (action.equals(ConnectivityManager.CONNECTIVITY_ACTION))
				updateConnectivity(context);
		} 
	};
	
	private void updateConnectivity(Context context) {
		FnPLog.d(TAG, "updateConnectivity");
		ConnectivityManager cm = (ConnectivityManager)
			context.getSystemService (Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeInfo = cm.getActiveNetworkInfo();
		// getActiveNetworkInfo returns null when no network is active, and a network that is still
		// connecting counts as connected here.
		boolean connected = (activeInfo != null && activeInfo.isConnectedOrConnecting());
		// An empty string is what native code receives when there is no connection, or when the
		// network type is none of those listed below.
		String type = "";
		if ( connected ) {
			// Each check is independent, but the type constants differ, so at most one assignment
			// takes effect.
			if(activeInfo.getType() == ConnectivityManager.TYPE_BLUETOOTH) type = "bluetooth";
			if(activeInfo.getType() == ConnectivityManager.TYPE_ETHERNET) type = "ethernet";
			if(activeInfo.getType() == ConnectivityManager.TYPE_MOBILE) type = "mobile";
			if(activeInfo.getType() == ConnectivityManager.TYPE_MOBILE_DUN) type = "mobile_dun";
			if(activeInfo.getType() == ConnectivityManager.TYPE_VPN) type = "vpn";
			if(activeInfo.getType() == ConnectivityManager.TYPE_WIFI) type = "wifi";
			if(activeInfo.getType() == ConnectivityManager.TYPE_WIMAX) type = "wimax";
		}

		nativeOnReportConnectivityChange(type);
	}
	
	private Context theContext = null;
	
	public void deinitialize() {
		theContext.unregisterReceiver(receiver);
		theContext = null;
	}
	
	public void forceUpdate() {
		updateConnectivity(theContext);
	}
	
	public void initialize(Context context) {
		theContext = context;
		IntentFilter filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		theContext.registerReceiver(receiver, filter);
		// Reports the state at registration time without waiting for a change broadcast.
		updateConnectivity(context);
	}
}
