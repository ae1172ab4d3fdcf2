/*
 * Stand-in for the Play expansion-file downloader library (not served by any registry here): what
 * a client asks of the download service.
 */
package unnamed;

import android.os.Messenger;

public interface IDownloaderService
{
    void setClientMessenger(Messenger clientMessenger);
}
