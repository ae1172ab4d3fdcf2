/*
 * Stand-in for the Play expansion-file downloader library (not served by any registry here): what
 * the download service tells its client.
 */
package unnamed;

import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

public interface IDownloaderClient
{
    int STATE_FAILED_UNLICENSED = 15;

    void onServiceConnected(Messenger m);

    void onDownloadStateChanged(int newState);

    void onDownloadProgress(DownloadProgressInfo progress);
}
