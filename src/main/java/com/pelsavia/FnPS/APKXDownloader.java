/*
 * Drives expansion-file downloads for the app: files are registered with addExpansionFile, and
 * startDownload checks whether each one is already on disk at its expected size before it starts
 * the downloader service with a notification intent and connects a client stub. The service then
 * calls back through the IDownloaderClient methods. Progress goes to the listener, and state
 * changes move mState between IDLE and DOWNLOADING, copy aliased files or map failures to listener
 * errors. getPath and sanityCheck build the same save-directory paths as the completion step, so a
 * file with an alias is read from its alias copy rather than from its downloaded name.
 */
package com.pelsavia.FnPS;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Messenger;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.util.Vector;

import unnamed.DownloaderClientStub;
import unnamed.DownloaderServiceBase;
import unnamed.ExpansionFiles;
import unnamed.IDownloaderClient;
import unnamed.IDownloaderService;
import unnamed.MessengerProxies;
import unnamed.DownloaderStubs;

/**
 * The type parameter fixes which downloader service class startDownload launches and binds the
 * stub to. The one stored Context is used for file paths, for the service and for the stub.
 */
public class APKXDownloader<T extends DownloaderServiceBase> implements IDownloaderClient
{
    // downloader
    private IDownloaderService mServiceProxy;
    /**
     * Stays null until startDownload finds work to do, so connect and disconnect do nothing before
     * then, and onServiceConnected depends on it being set.
     */
    private DownloaderClientStub mDownloaderClientStub;
    // apkx files
    private Vector<APKXFile> mExpansionsFiles;
    private Context mContext;
    private Listener mListener;

    enum State
    {
        IDLE,
        DOWNLOADING
    }

    /**
     * After construction only onDownloadStateChanged changes this: it becomes DOWNLOADING on state
     * 4 and returns to IDLE on completion and on each failure state handled there.
     */
    private State mState;

    // APKX File structure
    public static class APKXFile
    {
        public final boolean mIsMain;
        public final int mVersion;
        /**
         * Expected byte size, passed with the file name to ExpansionFiles.expansionFileExists, so
         * the presence check in startDownload depends on it.
         */
        public final long mSize;
        /**
         * Key that getPath compares exactly against the requested resource path.
         */
        public final String mResourceName;
        /**
         * An empty alias means the file is used under its downloaded expansion name; a non-empty
         * alias names a copy in the same save directory.
         */
        public final String mAlias;

        public APKXFile(boolean isMain, int version, long size, String resourceName)
        {
            // Delegates with an empty alias, which getPath, sanityCheck and the completion step
            // all treat as having no alias.
            this(isMain, version, size, resourceName, "");
        }

        public APKXFile(boolean isMain, int version, long size, String resourceName, String alias)
        {
            mIsMain = isMain;
            mVersion = version;
            mSize = size;
            mResourceName = resourceName;
            mAlias = alias;
        }

    }

    public interface Listener
    {
        void onDownloadProgress(DownloadProgressInfo progress);

        void onDownloadCompleted();

        void onReportError(int error, String message);
    }

    public APKXDownloader(Context context)
    {
        mContext = context;
        mExpansionsFiles = new Vector<APKXFile>();
        mState = State.IDLE;
    }

    // add apkx expansion files
    public void addExpansionFile(APKXFile file)
    {
        mExpansionsFiles.addElement(file);
    }

    /**
     * An IOException is logged, and the copy then returns false.
     */
    private boolean copy(File src, File dst)
    {
        // An existing destination is deleted before the output stream opens it, so the result
        // holds only the bytes copied from src.
        if(dst.exists())
            dst.delete();
        // Both files are closed however the copy ends.
        try (FileInputStream inStream = new FileInputStream(src);
             FileOutputStream outStream = new FileOutputStream(dst))
        {
            FileChannel inChannel = inStream.getChannel();
            FileChannel outChannel = outStream.getChannel();
            // Transfers the whole source in one channel call, from offset 0 up to the size the
            // source has at this moment.
            inChannel.transferTo(0, inChannel.size(), outChannel);
            return true;
        } catch (IOException e)
        {
            FnPLog.w(getClass().getName(), "Error copying file: " + e.toString());
            return false;
        }
    }

    // returns true if all the expansion files on the list are already downloaded, false otherwise
    private boolean expansionFilesDownloaded()
    {
        // An empty list skips this loop and returns true, so startDownload then does nothing. The
        // first missing file ends the check early.
        for (APKXFile expansionFile : mExpansionsFiles)
        {
            String fileName = ExpansionFiles.getExpansionFileName(mContext, expansionFile.mIsMain, expansionFile.mVersion);
            if (!ExpansionFiles.expansionFileExists(mContext, fileName, expansionFile.mSize, false))
            {
                return false;
            }
        }
        return true;
    }

    // report an error to the listener
    private void processError(int reason, String message)
    {
        if (mListener != null)
        {
            mListener.onReportError(reason, message);
        }
    }

    // sets the listener that receives the download updates
    public void setListener(Listener listener)
    {
        mListener = listener;
    }

    // start download with the provided files if they are not already downloaded
    public void startDownload(Class<T> clazz)
    {
        // When every registered file is present, no service is started and no stub is created, so
        // later connect and disconnect calls have no effect.
        if (expansionFilesDownloaded())
        {
            return;
        }

        // Build the full notification PendingIntent
        Context context = mContext;
        // The intent targets the class of the stored Context itself, so tapping the download
        // notification returns to that component.
        Intent notifierIntent = new Intent(context, context.getClass());
        notifierIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        // Request code 0 with FLAG_UPDATE_CURRENT reuses any matching PendingIntent and updates
        // its extras instead of adding another one.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, notifierIntent, PendingIntent.FLAG_UPDATE_CURRENT);

        try
        {
            // Start download service if required
            int startResult = DownloaderStubs.startDownloadServiceIfRequired(mContext, pendingIntent,
                    clazz);
            // A result of 0 means no download is required
            if (startResult != 0)
            {
                // The stub must exist before onServiceConnected runs, because that callback hands
                // the stub's messenger to the service proxy.
                mDownloaderClientStub = DownloaderStubs.createStub(this, clazz);
                mDownloaderClientStub.connect(mContext);
            } else
            {
                FnPLog.v(getClass().getName(), "startDownload: nothing to download");
            }
        } catch (PackageManager.NameNotFoundException e)
        {
            // A missing package name is only logged: no listener error is reported and mState is
            // left as it was.
            FnPLog.v(getClass().getName(), "Name not found: " + e.getLocalizedMessage());
        }
    }

    // disconnects the downloader client stub from the downloader service
    public void disconnect()
    {
        if (mDownloaderClientStub != null)
        {
            FnPLog.d(getClass().getName(), "Disconnecting the Downloader client stub");
            mDownloaderClientStub.disconnect(mContext);
        }
    }

    // connects the downloader client stub to the downloader service
    public void connect()
    {
        if (mDownloaderClientStub != null)
        {
            FnPLog.d(getClass().getName(), "Connecting the Downloader client stub");
            // Only rebinds a stub that startDownload already created; it never creates one.
            mDownloaderClientStub.connect(mContext);
        }
    }

    // returns true if we are currently downloading a batch of files, false otherwise
    public boolean isDownloading()
    {
        // Reflects only the last state callback, so it reads false before the service first
        // reports and again after completion or any handled failure.
        return mState == State.DOWNLOADING;
    }

    // returns the path to the specified file
    public String getPath(String resourcePath)
    {
        // Returns the path for the first entry whose resource name matches. An unknown name gives
        // an empty string rather than null.
        for (APKXFile expansionFile : mExpansionsFiles)
        {
            if (expansionFile.mResourceName.equals(resourcePath))
            {
                // The source file is picked up with another name
                String result;
                if (!expansionFile.mAlias.isEmpty())
                {
                    result = ExpansionFiles.getSaveFilePath(mContext) + File.separator + expansionFile.mAlias;
                } else
                {
                    result = ExpansionFiles.getSaveFilePath(mContext) + File.separator
                            + ExpansionFiles.getExpansionFileName(mContext, expansionFile.mIsMain, expansionFile.mVersion);
                }
                return result;
            }
        }
        return "";
    }

    // copies the downloaded files that have an alias to the aliased location
    public void sanityCheck()
    {
        for (APKXFile expansionFile : mExpansionsFiles)
        {
            // Files without an alias need no copy, because getPath points straight at their
            // downloaded name.
            if (!expansionFile.mAlias.isEmpty())
            {
                // The source file is picked up with another name
                String source = ExpansionFiles.getSaveFilePath(mContext) + File.separator
                        + ExpansionFiles.getExpansionFileName(mContext, expansionFile.mIsMain, expansionFile.mVersion);
                String destination = ExpansionFiles.getSaveFilePath(mContext) + File.separator + expansionFile.mAlias;
                File src = new File(source);
                File dst = new File(destination);
                // When startDownload returns early because all files exist, no completion callback
                // runs, so this is the only path in this class that makes the alias copies.
                copy(src, dst);
            }
        }
    }

    // IDownloaderClient implementation
    @Override
    public void onServiceConnected(Messenger m)
    {
        // Wraps the service messenger so commands can be sent, then registers the stub's messenger
        // so the service knows where to post progress and state callbacks.
        mServiceProxy = MessengerProxies.newProxy(m);
        mServiceProxy.setClientMessenger(mDownloaderClientStub.getMessenger());
        FnPLog.d(getClass().getName(), "Download service connected");
    }

    @Override
    public void onDownloadProgress(DownloadProgressInfo progress)
    {
        if (mListener != null)
        {
            mListener.onDownloadProgress(progress);
        }
    }

    @Override
    public void onDownloadStateChanged(int newState)
    {
        FnPLog.d(getClass().getName(), "Download state changed");
        switch (newState)
        {
            // downloading
            case 4:
                mState = State.DOWNLOADING;
                break;
            // completed
            case 5:
            {
                // The aliases are copied before the listener is told, so paths from getPath()
                // already exist when onDownloadCompleted runs. A failed copy is reported instead.
                boolean copied = true;
                for (APKXFile expansionFile : mExpansionsFiles)
                {
                    if (!expansionFile.mAlias.isEmpty())
                    {
                        // The source file is picked up with another name
                        String source = ExpansionFiles.getSaveFilePath(mContext) + File.separator
                                + ExpansionFiles.getExpansionFileName(mContext, expansionFile.mIsMain, expansionFile.mVersion);
                        String destination = ExpansionFiles.getSaveFilePath(mContext) + File.separator + expansionFile.mAlias;
                        File src = new File(source);
                        File dst = new File(destination);
                        // The non-short-circuit &= means every alias is still copied after one
                        // fails. With two aliases where the first copy fails, both copies run and
                        // copied ends false.
                        copied &= copy(src, dst);
                    }
                }
                if (!copied)
                {
                    // On a failed copy onDownloadCompleted is not called, so the listener gets
                    // only one of the two callbacks.
                    processError(FnPDownloaderError.decErrorFileError, "Download failed: copying to the alias");
                }
                else if (mListener != null)
                {
                    mListener.onDownloadCompleted();
                }
                // Reset after the listener call, so isDownloading still returns true inside
                // onDownloadCompleted or onReportError.
                mState = State.IDLE;
                break;
            }
            case 15:
            {
                // Each failure case reports through processError, which drops the error when no
                // listener is set, and then returns to IDLE.
                processError(FnPDownloaderError.decErrorUnauthorized, "Download failed: no license");
                mState = State.IDLE;
                break;
            }
            case 16:
            {
                processError(FnPDownloaderError.decErrorHttpDataError, "Download failed: fetching url");
                mState = State.IDLE;
                break;
            }
            case 17:
            {
                processError(FnPDownloaderError.decErrorInsufficientSpace, "Download failed: sd card is full");
                mState = State.IDLE;
                break;
            }
            case 18:
            {
                processError(FnPDownloaderError.decErrorCanceled, "Download failed: canceled");
                mState = State.IDLE;
                break;
            }
            case 19:
            {
                processError(FnPDownloaderError.decUnknown, "Download failed: unknown error");
                mState = State.IDLE;
                break;
            }
            default:
                // other states leave the current state unchanged
                break;
        }
    }
}
