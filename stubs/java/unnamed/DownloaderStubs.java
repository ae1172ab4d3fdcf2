/*
 * Stand-in for the Play expansion-file downloader library (not served by any registry here): the
 * entry points that start the download service and make the client's stub.
 */
package unnamed;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

public class DownloaderStubs
{
    public static final int LVL_CHECK_REQUIRED = 1;

    /**
     * The files are fetched only after the licence check, so the service is started to run it.
     */
    public static int startDownloadServiceIfRequired(Context context, PendingIntent notificationClient, Class<?> serviceClass)
            throws PackageManager.NameNotFoundException
    {
        context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
        Intent intent = new Intent(context, serviceClass);
        intent.putExtra(DownloaderServiceBase.EXTRA_PENDING_INTENT, notificationClient);
        context.startService(intent);
        return LVL_CHECK_REQUIRED;
    }

    public static DownloaderClientStub createStub(IDownloaderClient client, Class<?> serviceClass)
    {
        return new DownloaderClientStub(client, serviceClass);
    }
}
