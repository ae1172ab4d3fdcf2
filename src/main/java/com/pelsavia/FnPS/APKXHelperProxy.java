/*
 * Bridges the Java downloader to native code. As the APKXDownloader listener it forwards progress,
 * completion and errors to native methods, passing a handle set by setNativeInstance. Path, start
 * and status queries go to the IAPKXHelper it was created with. One static proxy is kept, so
 * native code can reach it through instance().
 */
package com.pelsavia.FnPS;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

public class APKXHelperProxy implements APKXDownloader.Listener
{
    /**
     * Zero until setNativeInstance runs; each native callback passes whatever value is held at
     * that moment.
     */
    private long mNativeInstance;
    private static APKXHelperProxy mInstance;
    private IAPKXHelper mHelper;

    // downloader interfaces
    private native void nativeOnReportError(long nativeInstance, int error, String message);

    private native void nativeOnDownloadCompleted(long nativeInstance);

    private native void nativeOnUpdateDownloadProgress(long nativeInstance, DownloadProgressInfo info);

    // constructors
    public static APKXHelperProxy create(IAPKXHelper helper)
    {
        // Only the first call builds the proxy; later calls return it unchanged and their helper
        // argument is not used.
        if (mInstance == null)
        {
            mInstance = new APKXHelperProxy(helper);
        }
        return mInstance;
    }

    private APKXHelperProxy(IAPKXHelper helper)
    {
        mHelper = helper;
    }

    public static APKXHelperProxy instance()
    {
        // Null until create has been called.
        return mInstance;
    }

    public String getAPKXPath(String resourceName)
    {
        return mHelper.getAPKXPath(resourceName);
    }

    public void setNativeInstance(long nativeInstance)
    {
        mNativeInstance = nativeInstance;
    }

    public void startAPKXDownload()
    {
        mHelper.startAPKXDownload();
    }

    public boolean isDownloading()
    {
        return mHelper.isDownloading();
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        nativeOnUpdateDownloadProgress(mNativeInstance, progress);
    }

    @Override
    public void onDownloadCompleted()
    {
        nativeOnDownloadCompleted(mNativeInstance);
    }

    @Override
    public void onReportError(int error, String message)
    {
        nativeOnReportError(mNativeInstance, error, message);
    }
}
