/*
 * Stand-in for the in-app billing client (the Play Store's billing service is not rebuilt here):
 * hears the store's purchases-updated broadcast and tells its listener.
 */
package com.pelsavia.FnPS.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class IabBroadcastReceiver extends BroadcastReceiver
{
    public interface IabBroadcastListener
    {
        void receivedBroadcast();
    }

    private final IabBroadcastListener mListener;

    public IabBroadcastReceiver(IabBroadcastListener listener)
    {
        mListener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent)
    {
        if (mListener != null)
        {
            mListener.receivedBroadcast();
        }
    }
}
