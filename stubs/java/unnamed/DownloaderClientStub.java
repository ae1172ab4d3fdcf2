/*
 * Stand-in for the Play expansion-file downloader library (not served by any registry here): the
 * client's end, which binds to the download service and hands the service's messages to its
 * IDownloaderClient.
 */
package unnamed;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

public class DownloaderClientStub
{
    private final IDownloaderClient mClient;
    private final Class<?> mServiceClass;
    private boolean mBound;

    private final Messenger mMessenger = new Messenger(new Handler(Looper.getMainLooper())
    {
        @Override
        public void handleMessage(Message message)
        {
            // Only state changes reach the client in this stub: a download-progress message is
            // dropped, unlike the library's client stub, which also passes progress on to
            // onDownloadProgress.
            if (message.what == MessengerProxies.MSG_STATE_CHANGED)
            {
                mClient.onDownloadStateChanged(message.arg1);
            }
        }
    });

    private final ServiceConnection mConnection = new ServiceConnection()
    {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service)
        {
            mClient.onServiceConnected(new Messenger(service));
        }

        @Override
        public void onServiceDisconnected(ComponentName name)
        {
        }
    };

    DownloaderClientStub(IDownloaderClient client, Class<?> serviceClass)
    {
        mClient = client;
        mServiceClass = serviceClass;
    }

    public Messenger getMessenger()
    {
        return mMessenger;
    }

    public void connect(Context context)
    {
        if (!mBound)
        {
            mBound = context.bindService(new Intent(context, mServiceClass), mConnection, Context.BIND_DEBUG_UNBIND);
        }
    }

    public void disconnect(Context context)
    {
        if (mBound)
        {
            context.unbindService(mConnection);
            mBound = false;
        }
    }
}
