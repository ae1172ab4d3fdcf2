/*
 * Stand-in for the Play expansion-file downloader library (not served by any registry here): the
 * messages that carry calls between the client and the download service.
 */
package unnamed;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

public class MessengerProxies
{
    static final int MSG_SET_CLIENT_MESSENGER = 1;
    static final int MSG_STATE_CHANGED = 10;
    static final String EXTRA_MESSENGER = "EMH";

    /** The service, as its client calls it through the service's Messenger. */
    public static IDownloaderService newProxy(final Messenger service)
    {
        return new IDownloaderService()
        {
            @Override
            public void setClientMessenger(Messenger clientMessenger)
            {
                Bundle bundle = new Bundle();
                bundle.putParcelable(EXTRA_MESSENGER, clientMessenger);
                send(service, Message.obtain(null, MSG_SET_CLIENT_MESSENGER), bundle);
            }
        };
    }

    static void send(Messenger to, Message message, Bundle bundle)
    {
        message.setData(bundle);
        try
        {
            to.send(message);
        }
        catch (RemoteException e)
        {
            e.printStackTrace();
        }
    }
}
