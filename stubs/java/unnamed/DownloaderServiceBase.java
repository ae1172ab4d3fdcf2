/*
 * Stand-in for the Play expansion-file downloader library (not served by any registry here): the
 * download service. Its files are fetched only after Google Play's licence check, which this
 * stand-in always refuses, so a download that is started ends in STATE_FAILED_UNLICENSED.
 */
package unnamed;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public abstract class DownloaderServiceBase extends Service
{
    static final String EXTRA_PENDING_INTENT = "EPI";

    private Messenger mClient;
    private int mState = 0;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message message)
        {
            if (message.what == MessengerProxies.MSG_SET_CLIENT_MESSENGER)
            {
                message.getData().setClassLoader(Messenger.class.getClassLoader());
                mClient = message.getData().getParcelable(MessengerProxies.EXTRA_MESSENGER);
                if (mState != 0)
                {
                    reportState();
                }
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent)
    {
        return mMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId)
    {
        // The licence server always refuses.
        mState = IDownloaderClient.STATE_FAILED_UNLICENSED;
        reportState();
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    private void reportState()
    {
        if (mClient != null)
        {
            MessengerProxies.send(mClient, Message.obtain(null, MessengerProxies.MSG_STATE_CHANGED, mState, 0), new Bundle());
        }
    }
}
