/*
 * Gives native code a thin handle on FnPDownloadManager: calls from native start, cancel, query
 * and delete downloads, and DownloadListener forwards each manager event to a native method. Every
 * native call carries the c_data buffer from construction, so the native side can tell which of
 * its objects the event belongs to. Exceptions from start, cancel and resume are caught, logged
 * and reported as decErrorInternal instead of being thrown.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.Uri;

import java.io.File;
import java.nio.ByteBuffer;

// This is the C interface to the download manager. While the download manager is C++ like object oriented circus, everything
// with the Java communication is reduced to a minimum surface.

public class FnPDownloadManagerWrapper
{
    private DownloadListener downloadListener = null;
    private FnPDownloadManager downloadManager = null;
    /**
     * Buffer supplied by the native side and passed back unchanged on every native callback.
     */
    private ByteBuffer c_data = null;
    private Context theContext = null;

    /**
     * Builds the listener and the manager, using extDir with "/x" appended as the directory. If a
     * download is still pending, monitoring resumes at once.
     */
    public FnPDownloadManagerWrapper(final ByteBuffer c_data, final String signatureString, final Context context, final String extDir, final String secrPre)
    {
        this.c_data = c_data;

        // Catch events of the native download manager via objects of this type
        downloadListener = new DownloadListener(this);

        theContext = context;

        // Create download manager that does the actual work
        downloadManager = new FnPDownloadManager(signatureString, theContext, downloadListener, new File(extDir  + "/x"), secrPre);

        // If downloading is pending, we will trigger start to monitor that download now
        if(isDownloading())
        {
            try
            {
                // Trigger download continuation
                downloadManager.watchAfterDownload();
            }
            catch (Exception exception)
            {
                FnPLog.v("DMW", "Exception: " + exception.toString());

                nativeOnReportError(c_data, FnPDownloaderError.decErrorInternal, exception.toString());
            }
        }
    }

    /**
     * Static factory that does the same as the constructor.
     */
    public static FnPDownloadManagerWrapper create(final ByteBuffer c_data, final String signatureData, final Context context, final String extDir, final String secrPre)
    {
        return new FnPDownloadManagerWrapper(c_data, signatureData, context, extDir, secrPre);
    }

    public void cancelMovieDownload()
    {
        try
        {
            downloadManager.cancelMovieDownload();
        }
        catch (Exception exception)
        {
            FnPLog.v("DMW", "Exception: " + exception.toString());

            nativeOnReportError(c_data, FnPDownloaderError.decErrorInternal, exception.toString());
        }
    }

    /**
     * Deletes the files first, then the two stored state entries. Any failure while editing the
     * preferences is swallowed, so the files may be gone while the entries remain.
     */
    public void deleteDownloadedData()
    {
        // Delete the downloaded files
        downloadManager.deleteDownloadedFiles();

        // Now remove the stored download state
        try
        {
            final SharedPreferences sharPref = theContext.getSharedPreferences(downloadManager.getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);
            final SharedPreferences.Editor editor = sharPref.edit();

            editor.remove(downloadManager.createDownloadField("downloadrevision"));
            editor.remove(downloadManager.createDownloadField("downloadparameters"));

            editor.commit();
        }
        catch (Exception exception)
        {
        }
    }

    public boolean isDownloading()
    {
        return downloadManager.isDownloading();
    }

    /**
     * Parses each URL string into a Uri in the same order; an empty array passes an empty list on.
     * A parse failure reaches the native side as an internal error.
     */
    public void startDownload(final String[] urls, final boolean showNotification)
    {

        try
        {
            final Uri[] uris = new Uri[urls.length];

            int i = 0;

            for(final String u : urls)
            {
                uris[i++] = Uri.parse(u);
            }

            downloadManager.startDownload(uris, 0, "", showNotification);
        }
        catch (Exception exception)
        {
            FnPLog.v("DMW", "Exception: " + exception.toString());

            nativeOnReportError(c_data, FnPDownloaderError.decErrorInternal, exception.toString());
        }
    }

    // Redirects download events to the native side
    class DownloadListener implements FnPDownloadManager.FnPDownloadManagerListener
    {
        private FnPDownloadManagerWrapper theWrapper = null;

        DownloadListener(FnPDownloadManagerWrapper wrapper)
        {
            theWrapper = wrapper;
        }

        @Override
        public void createNotificationForCompletedDownload(FnPDownloadManager downloadManager)
        {
            theWrapper.nativeCreateNotificationForCompletedDownload(theWrapper.c_data);
        }

        @Override
        public void onDownloadCompleted(FnPDownloadManager downloadManager, SharedPreferences.Editor editor, int errorCode, String errorString)
        {
            // Only completion is forwarded; errorCode, errorString and the editor are not passed
            // on.
            theWrapper.nativeOnDownloadCompleted(theWrapper.c_data);
        }

        @Override
        public boolean onPreDownloadProgress(FnPDownloadManager downloadManager)
        {
            // Always lets progress reporting go ahead.
            return true;
        }

        @Override
        public void onReportError(FnPDownloadManager downloadManager, int errorCode, String errorMessage)
        {
            theWrapper.nativeOnReportError(theWrapper.c_data, errorCode, errorMessage);
        }

        @Override
        public void onUpdateDownloadProgress(FnPDownloadManager downloadManager, FnPDownloadManager.DownloadInfo downloadInfo)
        {
            theWrapper.nativeOnUpdateDownloadProgress(theWrapper.c_data, downloadInfo);
        }

        @Override
        public boolean shouldDelayDownloadCheck(FnPDownloadManager downloadManager)
        {
            // The native side decides whether the manager postpones its next download check.
            return theWrapper.nativeShouldDelayDownloadCheck(theWrapper.c_data);
        }
    }

    // These functions have to be implemented in C++
    private native void nativeCreateNotificationForCompletedDownload(ByteBuffer c_data);
    private native void nativeOnDownloadCompleted(ByteBuffer c_data);
    private native void nativeOnReportError(ByteBuffer c_data, int errorCode, String errorMessage);
    private native void nativeOnUpdateDownloadProgress(ByteBuffer c_data, FnPDownloadManager.DownloadInfo info);
    private native boolean nativeShouldDelayDownloadCheck(ByteBuffer c_data);
}
