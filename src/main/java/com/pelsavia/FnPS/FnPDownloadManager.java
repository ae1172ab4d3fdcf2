/*
 * Runs a batch of URI downloads through the system DownloadManager for one manager id, and keeps
 * each enqueued download id and a batch timestamp in a per-manager SharedPreferences file so that
 * later calls can find the batch again. A private worker thread with its own Looper runs the timed
 * work: progress polling, completion checks, the emulated download and the notification flicker,
 * and restart() empties that queue. startDownload enqueues the requests, starts a
 * NotificationRunnable and starts the poll. The completion broadcast and isDownloading() lead to
 * onDownloadCompleted(), and the poll leads to handleDownloadError(); these report to the
 * listener, and cleanDownloads() removes the stored ids. The constructor registers a receiver, and
 * deinitialize() unregisters it and stops the worker.
 */
package com.pelsavia.FnPS;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.database.Cursor;
import android.database.CursorIndexOutOfBoundsException;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.widget.RemoteViews;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.IOException;

/**
 * Manages file downloads through the system DownloadManager.
 *
 */

public class FnPDownloadManager extends BroadcastReceiver
{
    /**
     * Thread that prepares its own Looper and creates mHandler on it. The manager's constructor
     * spins until mHandler is non-null, reading it under the manager's monitor, so run() assigns
     * it under that same monitor.
     */
    class WorkerThread extends Thread {

        /**
         * Set by the constructor before start(), so run() has an object to lock. It is set back to
         * null once the handshake is over.
         */
        public FnPDownloadManager theDownloader = null;
        /**
         * Written once on the worker thread and read by the constructor's wait loop. Both sides
         * hold the manager's monitor, so the loop sees the write.
         */
        public Handler mHandler = null;


        @Override
        public void run()
        {
            // preparing a looper for this thread
            Looper.prepare();

            synchronized (theDownloader)
            {
                // getting a handler bound to this thread's looper
                mHandler = new Handler();
            }

            // running the event queue of this thread
            Looper.loop();
        }
    }


    /**
     * Posts the notification under NOTIFICATION_FIRST_INDEX, then every 500 ms switches it to the
     * other of the two ids and cancels the previous one. After 6000 ms it only cancels, but it
     * keeps rescheduling itself until restart() clears the handler. It runs on the worker thread
     * and is stopped from others, so run() and stopNotifications() share its monitor.
     */
    public class NotificationRunnable implements Runnable
    {
        /**
         * The worker handler that run() reposts itself on. cleanDownloads compares it with a
         * manager's own handler to tell which manager created this runnable.
         */
        private Handler handler;
        private Notification notification;
        /**
         * Cleared by stopNotifications(). After that run() still cancels ids and reschedules
         * itself, but it posts no further copies.
         */
        private boolean createNotifications;
        /**
         * Measured from construction. Once more than 6000 ms have passed, each run() only cancels
         * lastNotification.
         */
        private final long notificationDuration = 6000;
        private final long notificationDurationStep = 500;
        /**
         * The id of the copy that was posted last. It is always NOTIFICATION_FIRST_INDEX or one
         * above it.
         */
        private int lastNotification = NOTIFICATION_FIRST_INDEX;
        /**
         * Construction time in milliseconds, the base for the notificationDuration check in run().
         */
        private long now;

        /**
         * Building the runnable starts the cycle: the first copy is posted at once and the first
         * tick is scheduled 500 ms later, so there is no separate start call. It uses the outer
         * theContext, which must already be set.
         */
        NotificationRunnable(Notification notification, Handler handler)
        {
            now = System.currentTimeMillis();
            this.handler = handler;
            this.notification = notification;
            this.createNotifications = true;
            FnPLog.v(TAG, "Create notification " + lastNotification);
            NotificationManager notificationService =
                    (NotificationManager)theContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Clean up
            notificationService.cancel(NOTIFICATION_FIRST_INDEX);
            notificationService.cancel(NOTIFICATION_FIRST_INDEX + 1);
            notificationService.notify(lastNotification, this.notification);
            // First tick. Each later tick is scheduled by run() itself.
            this.handler.postDelayed(this, notificationDurationStep);
        }
        @Override
        public synchronized void run()
        {
            NotificationManager notificationService =
                    (NotificationManager)theContext.getSystemService(Context.NOTIFICATION_SERVICE);
            // Example: built at t=0, ticks fall at about 500, 1000 and so on. Up to 6000 ms the
            // ids alternate, first+1, first, first+1. From the first tick past 6000 ms only the
            // last id is cancelled.
            if (System.currentTimeMillis() - now > notificationDuration)
            {
                notificationService.cancel(lastNotification);
            }
            else
            {
                // Picks the id that is not showing, so the two ids swap on every tick.
                int nextNotification = NOTIFICATION_FIRST_INDEX;
                if (lastNotification == NOTIFICATION_FIRST_INDEX)
                {
                    nextNotification = NOTIFICATION_FIRST_INDEX + 1;
                }

                // After stopNotifications() no new copy is posted.
                if (createNotifications)
                {
                    FnPLog.v(TAG, "Create notification " + nextNotification);
                    // The new copy is posted before the old one is cancelled, so one copy stays
                    // visible across the swap.
                    notificationService.notify(nextNotification, notification);
                }

                // Runs even after stopNotifications(), so a copy that is still showing is removed
                // on the next tick.
                notificationService.cancel(lastNotification);

                // Updated even when nothing was posted, so stopNotifications() and later ticks
                // cancel the id that was posted last.
                lastNotification = nextNotification;
            }

            // Reached on both branches, so the runnable never ends by itself. Only
            // removeCallbacksAndMessages on its handler, as in restart(), stops it.
            handler.postDelayed(this, notificationDurationStep);
        }

        /**
         * Synchronized with run(), so the flag write and the cancel cannot land between run()'s
         * post of the next id and its update of lastNotification. Otherwise the cancel could hit
         * the id that was just replaced.
         */
        public synchronized void stopNotifications()
        {
            FnPLog.v(TAG, "stopNotifications()");
            createNotifications = false;
            // The copy on screen goes now, as restart() may remove the run that would cancel it.
            ((NotificationManager)theContext.getSystemService(Context.NOTIFICATION_SERVICE)).cancel(lastNotification);
        }
    }

    @SuppressWarnings("WeakerAccess")
    public static class DownloadInfo
    {
        /**
         * True while stored ids exist and no failed or missing entry has ended the scan.
         */
        public boolean downloading = false;
        /**
         * Set when an entry has STATUS_FAILED or its DownloadManager row is gone.
         * watchAfterDownload then calls handleDownloadError().
         */
        public boolean downloadError = false;
        /**
         * True only if every entry read was STATUS_PENDING, or the device is not on Wi-Fi.
         */
        public boolean pending = false;
        @SuppressWarnings("CanBeFinal")
        public long bytesToDownload = 0;
        @SuppressWarnings("CanBeFinal")
        public long downloadedBytes = 0;
    }

    /**
     * Static, so it needs no manager instance. When a download notification is clicked, it opens
     * this app's launch activity.
     */
    public static class DownloadBroadcastReceiver extends BroadcastReceiver
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {

            if (intent.getAction().equals(DownloadManager.ACTION_NOTIFICATION_CLICKED))
            {
                Log.v("Downloader", "Acting on DownloadManager.ACTION_NOTIFICATION_CLICKED");
                // Resolves the launcher entry of the package that owns the context passed in.
                Intent i = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
                context.startActivity(i);
            }
        }
    }

    /**
     * Callbacks from the manager. onPreDownloadProgress returning false makes
     * updateDownloadProgress skip its query and return an empty snapshot. shouldDelayDownloadCheck
     * returning true retries the completion check every 1200 ms. onReportError receives an error
     * code and a string key.
     */
    public interface FnPDownloadManagerListener
    {
        void onUpdateDownloadProgress(FnPDownloadManager theDownloadManager, DownloadInfo theDownloadInfo);
        void createNotificationForCompletedDownload(FnPDownloadManager theDownloadManager);
        boolean onPreDownloadProgress(FnPDownloadManager theDownloadManager);
        boolean shouldDelayDownloadCheck(FnPDownloadManager theDownloader);
        /**
         * The editor passed in is committed by the manager after this returns, so entries the
         * listener puts in it are saved in the same commit as the manager's own removals.
         */
        void onDownloadCompleted(FnPDownloadManager downloader, SharedPreferences.Editor editor, int revision, String parameters);
        void onReportError(FnPDownloadManager theDownloadManager, int theError, String status);
    }

    private Context theContext;
    private FnPDownloadManagerListener theListener;
    /**
     * Set by startDownload. On a successful batch, onDownloadCompleted reloads it and
     * theParameters from the preferences, so the values survive even if these fields were lost
     * between start and completion.
     */
    private int theRevision;
    private String theParameters;

    /**
     * The worker thread's handler. All delayed work goes through it, and restart() clears it.
     */
    private Handler handler;

    /**
     * Registered by the constructor. The filter matches on the action only, so each delivered
     * completion broadcast starts a check of the whole stored batch, not a lookup by id.
     */
    private BroadcastReceiver receiver = new BroadcastReceiver()
    {
        @Override
        public void onReceive(Context context, Intent intent)
        {
            if (intent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
            {
                FnPLog.v(TAG, "Received DownloadManager.ACTION_DOWNLOAD_COMPLETE");
                // Runs on the thread that delivers the broadcast. receiveDownloadIsCompleted moves
                // the actual check onto the worker thread.
                receiveDownloadIsCompleted();
            }
        }
    };

    /**
     * Replaced in the constructor by the caller's tag with "/DM" appended.
     */
    private String TAG = "FnPDownloadManager";
    private String theManagerID;
    // One for the process: every manager posts under the same two ids, so the notification that
    // shows is shared too, and any manager can stop it.
    private static NotificationRunnable theNotificationRunnable;
    /**
     * The URIs of the batch that is being started. restart() resets it to an empty array.
     */
    private Uri[] downloadedFiles = new Uri[0];
    /**
     * Files are written to this folder's parent, not to the folder itself, and
     * deleteDownloadedFiles() empties that parent.
     */
    private File downloadFolder = null;

    /**
     * With NOTIFICATION_FIRST_INDEX + 1, this is the pair of ids NotificationRunnable alternates
     * between. It is separate from id 0, which cancelNotification clears.
     */
    public final static int NOTIFICATION_FIRST_INDEX = 10000;
    /**
     * The manager id is appended to this prefix, so managers with different ids keep their batches
     * in separate preference files.
     */
    public final static String DOWNLOAD_STATE_SHARED_PREFS = "Download_state_preferences";

    /**
     * The last key given to setGenericErrorText. It becomes empty after a failure mapped from a
     * DownloadManager reason, because handleDownloadError passes "".
     */
    private String genericErrorText = "";

    public String getGenericErrorText()
    {
        return genericErrorText;
    }

    /**
     * Blocks the calling thread until the worker has its handler. It then stores the arguments,
     * registers the completion receiver and calls restart().
     */
    public FnPDownloadManager(String theManagerID,
                              Context theContext, FnPDownloadManagerListener theListener,
                              File downloadFolder, String theTAG)
    {
        // A local flag the wait loop spins on. It is set only once the worker's handler is seen.
        boolean mInitialized = false;

        WorkerThread thread = new WorkerThread();
        thread.theDownloader = this;
        thread.start();

        // wait until the worker thread has created its handler
        while (mInitialized == false)
        {
            synchronized (this)
            {
                if (thread.mHandler != null)
                {
                    mInitialized = true;
                }
            }
        }

        // Drops the worker thread's reference to the manager once the handshake is done; the
        // thread and its looper keep running until deinitialize().
        thread.theDownloader = null;
        // The handler belongs to the worker's Looper, so everything the manager posts runs on the
        // worker thread, not on the caller's.
        this.handler = thread.mHandler;
    	
        this.theManagerID = theManagerID;
        this.theContext = theContext;
        this.theListener = theListener;
        this.TAG = theTAG + "/DM";
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(DownloadManager.ACTION_DOWNLOAD_COMPLETE);
        // Registered without a handler argument, so onReceive runs on the main thread.
        this.theContext.registerReceiver(receiver, intentFilter);

        this.downloadFolder = downloadFolder;

        // On a fresh queue this only resets downloadedFiles and logs the caller's stack.
        restart();
    }

    public String getManagerID()
    {
        return theManagerID;
    }

    /**
     * Replaces each character other than an ASCII letter, a digit or a space with '_', then
     * appends '_' and the id. Example: manager id "vr-360.a" with "downloadstamp" gives
     * "vr_360_a_downloadstamp".
     */
    public String createDownloadField(String theID)
    {
        return getManagerID().replaceAll("[^A-Za-z0-9 ]", "_") + "_" + theID;
    }

    /**
     * Example: index 2 gives "<sanitised id>_downloadid_2". Every scan walks indices from 0 and
     * stops at the first missing one, so entries after a gap are not seen.
     */
    protected String createDownloadID(int theIndex)
    {
        return createDownloadField("downloadid_" + theIndex);
    }

    /**
     * Cancels the notification posted under id 0, which is not one of the NotificationRunnable
     * ids. It is static, so it works without a manager, and any exception, such as one from a null
     * context, is swallowed.
     */
    static public void cancelNotification(Context theContext)
    {
        try
        {
            NotificationManager notificationService =
                    (NotificationManager)theContext.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationService.cancel(0);
        }
        catch (Exception _e) {}
    }

    public void deinitialize()
    {
        // Throws IllegalArgumentException if the receiver is no longer registered, so this must
        // run once per manager.
        theContext.unregisterReceiver(receiver);
        // The worker thread ends once its queued work is done.
        handler.getLooper().quitSafely();
    }

    private void explainException(Exception _e)
    {
        FnPLog.e(TAG, "Exception: " + _e.getMessage());
        _e.printStackTrace();
    }

    private String getLocalisedString(String theString, Context c)
    {
        // With a null type, the name must carry its type, as in
        // "@string/downloading_notification". getText then throws Resources.NotFoundException if
        // the lookup returns 0.
        int _id = c.getResources().getIdentifier(theString, null,
                c.getPackageName());
        CharSequence _htmlDescription = c.getResources().getText(_id);
        String _description = _htmlDescription.toString();
        return _description;
    }

    /**
     * Queues a check on the worker thread. The check re-posts itself every 1200 ms while the
     * listener asks for a delay, then runs onDownloadCompleted(). restart() drops a check that is
     * still waiting.
     */
    protected void receiveDownloadIsCompleted()
    {
        class CheckRunnable implements Runnable
        {
            public void run()
            {
                if (theListener.shouldDelayDownloadCheck(FnPDownloadManager.this))
                {
                    FnPLog.v(TAG, "Vr360: Waiting for the initialization to be over ... delaying the check");
                    handler.postDelayed(this, 1200);
                }
                else onDownloadCompleted();
            }
        }
        // A delay of 0 still queues the check behind work already on the worker.
        handler.postDelayed(new CheckRunnable(), 0);
    }

    public void closeEditor(SharedPreferences.Editor theEditor)
    {
        // commit() writes synchronously, unlike the apply() calls in startDownload, so the values
        // are stored before this returns.
        theEditor.commit();
    }

    public SharedPreferences.Editor openEditor()
    {
        return theContext.getSharedPreferences(getDownloadStateSharedPrefs(),
                Context.MODE_PRIVATE).edit();
	}

    /**
     * Walks the stored ids from index 0 while the batch stamp is within 12 hours, counting
     * successes. A failed or missing row clears _pending. Example: three entries running,
     * successful, successful give _completed 2, so the result is true. Three successes trigger
     * onDownloadCompleted() and the result is false. A false result clears the stored batch and
     * the worker queue.
     */
    public boolean isDownloading()
    {
        FnPLog.d(TAG, "isDownloading");

        boolean _movieInProgress = false;

        SharedPreferences _downloadState = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);

        int _downloads = 0;
        boolean _pending = true;
        int _completed = 0;

        // 12*60*60*1000 is 43,200,000 ms, that is 12 hours, on either side of now because of
        // Math.abs. A missing or stale stamp ends the loop before index 0, so _downloads stays 0
        // and the result is false.
        for (; _downloadState.contains(createDownloadID(_downloads)) &&
                     _downloadState.contains(createDownloadField("downloadstamp")) &&
                     Math.abs(_downloadState.getLong(createDownloadField("downloadstamp"), 0) - System.currentTimeMillis()) < 12*60*60*1000;
               ++_downloads)
        {
            long _downloadID = _downloadState.getLong(createDownloadID(_downloads), 0);
            FnPLog.v(TAG, "Retrieving download #" + _downloads + " id (" + createDownloadID(_downloads) + "):" + _downloadID);

            DownloadManager _dm = (DownloadManager) theContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query _query = new DownloadManager.Query();
            _query.setFilterById(_downloadID);
            Cursor _cursor = _dm.query(_query);
            if (_cursor != null)
            {
                FnPLog.v(TAG, "Found the download entry");
                try
                {
                    if (_cursor.moveToFirst())
                    {
                        int _downloadCol = _cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);
                        FnPLog.v(TAG, "Download column index: " + _downloadCol);
                        int _status = _cursor.getInt(_downloadCol);

                        FnPLog.v(TAG, "Download status: " + _status);

                        // A failure marks the batch as not pending, but the loop goes on reading
                        // the other entries.
                        if (_status == DownloadManager.STATUS_FAILED)
                        {
                            _pending = false;
                        }
                        else if (_status == DownloadManager.STATUS_SUCCESSFUL)
                            ++_completed;
                    }
                    else
                    {
                        // A row that is gone counts the same as a failure here.
                        _pending = false;
                        FnPLog.v(TAG, "No element in the query");
                    }
                }
                catch (android.database.CursorIndexOutOfBoundsException e)
                {
                    FnPLog.v(TAG, "the DM deleted the entry while we weren't running so it must have succeeded");
                    explainException(e);
                }
                _cursor.close();
            }
        }

        // Needs at least one stored id, so an empty or stale batch never counts as in progress.
        _movieInProgress = _pending && _downloads != 0;

        // All entries succeeded and none failed. This is the only case where isDownloading itself
        // completes the batch.
        if (_completed == _downloads && _movieInProgress)
        {
            // onDownloadCompleted() already runs cleanDownloads(), so the cleanup below finds no
            // ids and only clears the worker queue.
            onDownloadCompleted();
            _movieInProgress = false;
        }

        FnPLog.d(TAG, "isDownloading: " + (_movieInProgress ? "true" : "false"));

        if (!_movieInProgress)
        {
            // Removes entries that did not succeed from DownloadManager, together with the stored
            // ids and stamp. restart() then drops every queued runnable, including a running
            // progress poll.
            cleanDownloads();
            restart();
        }

        return _movieInProgress;
    }

    /**
     * Synchronized with onDownloadCompleted and handleDownloadError, which call it while already
     * holding the monitor. For each stored id it drops a DownloadManager entry that did not
     * succeed, removes the key whatever the query gave, and commits synchronously so later scans
     * find an empty batch.
     */
    private synchronized void cleanDownloads()
    {
        FnPLog.d(TAG, "cleanDownloads");

        SharedPreferences _downloadState = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);
        SharedPreferences.Editor _downloadStateEditor = _downloadState.edit();

        // The condition reads the preferences, not the editor, so the removals queued in the
        // editor do not end the loop early.
        for (int _iter = 0; _downloadState.contains(createDownloadID(_iter)); ++_iter)
        {
            long _downloadID = _downloadState.getLong(createDownloadID(_iter), 0);

            try
            {
                DownloadManager _dm = (DownloadManager) theContext.getSystemService(Context.DOWNLOAD_SERVICE);
                DownloadManager.Query _query = new DownloadManager.Query();
                _query.setFilterById(_downloadID);
                Cursor _cursor = _dm.query(_query);
                if (_cursor != null)
                {
                    FnPLog.d(TAG, "cleanDownloads: Found the download entry");
                    try
                    {
                        if (_cursor.moveToFirst())
                        {
                            int _downloadCol = _cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                            int _status = _cursor.getInt(_downloadCol);

                            // Successful entries stay in DownloadManager, so their files are kept.
                            // Any other entry is removed, which also stops a transfer that is
                            // still running.
                            if (_status != DownloadManager.STATUS_SUCCESSFUL)
                            {
                                _dm.remove(_downloadID);
                            }
                        }
                        else
                        {
                            FnPLog.d(TAG, "cleanDownloads: Unable to move to first");
                        }
                    }
                    catch (Exception _e)
                    {
                        explainException(_e);
                    }
                    finally
                    {
                        _cursor.close();
                    }
                }
            }
            catch (Exception _e)
            {
                explainException(_e);
            }
            // Removed even when the query threw, so a broken entry cannot block the next scan.
            _downloadStateEditor.remove(createDownloadID(_iter));
        }
        _downloadStateEditor.remove(createDownloadField("downloadstamp"));
        _downloadStateEditor.commit();

        // The completed-download notification (id 0) stays. Only this manager's own downloading
        // notification is stopped; the runnable itself stays scheduled until restart().
        if (theNotificationRunnable != null && theNotificationRunnable.handler == handler)
        {
            theNotificationRunnable.stopNotifications();
            theNotificationRunnable = null;
        }
    }

    public String getDownloadStateSharedPrefs()
    {
        // Example: manager id "A" gives "Download_state_preferences_A". The id is not sanitised
        // here, unlike the keys built inside the file.
        return DOWNLOAD_STATE_SHARED_PREFS + "_" + getManagerID();
    }

    /**
     * Classifies the batch: it counts successes, and a failure, a missing row or an exception
     * marks an error. Nothing happens until all entries succeeded or an error is found. Example:
     * two successes and one running entry give 2 < 3 with no error, so it returns false and
     * changes nothing.
     */
    public synchronized boolean onDownloadCompleted()
    {
        FnPLog.d(TAG, "onDownloadCompleted");
        boolean _downloadComplete = false;

        SharedPreferences _downloadState = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);

        int _downloadsFound, _completedDownloads;
        _downloadsFound = _completedDownloads = 0;
        boolean _hasDownloadError = false;
        while (_downloadState.contains(createDownloadID(_downloadsFound)))
        {
            long _downloadID = _downloadState.getLong(createDownloadID(_downloadsFound), 0);

            FnPLog.d(TAG, "onDownloadCompleted: Retrieving download id:" + _downloadID);

            DownloadManager _dm = (DownloadManager) theContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query _query = new DownloadManager.Query();
            _query.setFilterById(_downloadID);
            Cursor _cursor = _dm.query(_query);
            // With a null cursor the index still advances, so the entry counts as found but
            // neither completed nor failed, and the batch cannot complete in this pass.
            if (_cursor != null)
            {
                FnPLog.d(TAG, "onDownloadCompleted: Found the download entry");
                try
                {
                    if (_cursor.moveToFirst())
                    {
                        int _downloadCol = _cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                        int _status = _cursor.getInt(_downloadCol);

                        if (_status == DownloadManager.STATUS_SUCCESSFUL)
                        {
                            FnPLog.d(TAG, "onDownloadCompleted: " + _cursor.getString(_cursor.getColumnIndex(DownloadManager.COLUMN_URI)) + " completed");
                            ++_completedDownloads;
                        }
                        else if (_status == DownloadManager.STATUS_FAILED)
                        {
                            FnPLog.d(TAG, "onDownloadCompleted: " + _cursor.getString(_cursor.getColumnIndex(DownloadManager.COLUMN_URI)) + " failed");
                            _hasDownloadError = true;
                        }
                    }
                    else
                    {
                        FnPLog.d(TAG, "onDownloadCompleted: Unable to move to first");
                        _hasDownloadError = true;
                    }
                }
                catch (Exception _e)
                {
                    explainException(_e);
                    _hasDownloadError = true;
                }
                finally
                {
                    _cursor.close();
                }
            }
            ++_downloadsFound;
        }
        FnPLog.d(TAG, "onDownloadCompleted: Found " + _downloadsFound + " downloads");
        FnPLog.d(TAG, "onDownloadCompleted: completedDownloads: " + _completedDownloads);

        // With no stored ids, both counts are 0 and nothing happens.
        if ((_completedDownloads != 0 && _completedDownloads >= _downloadsFound)
                || _hasDownloadError)
        {
            if (_hasDownloadError)
            {
                // Overwrites the flag with the result of a fresh scan. If that scan finds no
                // failure or missing row, the success branch below runs instead.
                _hasDownloadError = handleDownloadError();
                FnPLog.d(TAG, "onDownloadCompleted: hasDownloadError");
            }

            // Removes only the id and stamp keys, so "_downloadrevision" and "_downloadparameters"
            // are still readable in the success branch.
            cleanDownloads();

            if (_hasDownloadError)
            {
                // Empties the download folder's parent, then drops all queued work on the worker.
                deleteDownloadedFiles();
                restart();
            }
            else
            {
                SharedPreferences.Editor _downloadStateEditor = _downloadState.edit();

                // startDownload stores the revision with putLong, so it is read back as a long and
                // narrowed.
                theRevision = (int) _downloadState.getLong("_downloadrevision", 0);
                theParameters = _downloadState.getString("_downloadparameters", "");

                // These removals share the editor the listener receives, so they and the
                // listener's changes land together in the commit below.
                _downloadStateEditor.remove("_downloadrevision");
                _downloadStateEditor.remove("_downloadparameters");

                // Only now, with the whole batch successful, is the completion shown.
                theListener.createNotificationForCompletedDownload(this);

                // Agree with the listener this successful download was completed
                theListener.onDownloadCompleted(this, _downloadStateEditor, theRevision, theParameters);

                _downloadStateEditor.commit();
            }

            // True for both a finished and a failed batch. It means the batch was settled, not
            // that it succeeded.
            _downloadComplete = true;
        }
        
        return _downloadComplete;
    }
    
    /**
     * Stops the downloading notification of whichever manager shows it, and cancels the one
     * showing.
     */
    public void onHeadsetRemoved()
    {

        // Only stops the shared notification. The stored ids, the DownloadManager entries and the
        // progress poll are left running.
        FnPLog.v(TAG, "Removed headset");

        // Always clean up
        if (theNotificationRunnable != null)
        {
            theNotificationRunnable.stopNotifications();
            theNotificationRunnable = null;
        }
    }

    @Override
    public void onReceive(Context theContext, Intent theIntent)
    {
        if (theIntent.getAction().equals(DownloadManager.ACTION_DOWNLOAD_COMPLETE))
        {
            FnPLog.v(TAG, "Received DownloadManager.ACTION_DOWNLOAD_COMPLETE");
            // Uses the Context parameter, which hides the field of the same name.
            SharedPreferences _downloadState =
                    theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);

            // Both sides default to 0, so a broadcast without EXTRA_DOWNLOAD_ID matches only a
            // stored value of 0.
            if (_downloadState.contains(createDownloadField("downloadid")) &&
                    _downloadState.getLong(createDownloadField("downloadid"), 0) ==
                            theIntent.getLongExtra(DownloadManager.EXTRA_DOWNLOAD_ID, 0))
            {
                theListener.createNotificationForCompletedDownload(this);
            }
        }
    }

    /**
     * Deletes each entry directly inside downloadFolder's parent, the directory startDownload
     * writes to. The delete is not recursive, so a subdirectory that is not empty stays.
     */
    public void deleteDownloadedFiles()
    {
        FnPLog.d(TAG, "deleteDownloadedFiles");

        File _moviesFolder = new File(downloadFolder.getParent() + File.separator);

        FnPLog.d(TAG, "deleteDownloadedFiles(): deleting folder " + _moviesFolder.getAbsolutePath());

        try
        {
            // If the parent is not a readable directory, listFiles() returns null, and the
            // resulting exception is swallowed, so nothing is deleted.
            for (File _file : _moviesFolder.listFiles())
            {
                FnPLog.d(TAG, "deleteDownloadedFiles():\tdeleting " + _file.getAbsolutePath());
                _file.delete();
            }
        }
        catch (Exception _e) {}
    }

    /**
     * True when the override file gives a number other than -1 and that number is not already
     * recorded under "download_emulation". Example: file 3 with stored 3 gives false; file 3 with
     * stored 2 or nothing gives true.
     */
    public boolean emulateDownload()
    {
        int _emulateDownload = getEmulateDownloadNumber();
        boolean _needToEmulateDownload = false;
        if (_emulateDownload != -1)
        {
            _needToEmulateDownload = true;
            SharedPreferences _downloadState =
                    theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);
            if (_downloadState.contains("download_emulation"))
            {
                // The default is one below the number, so it can never match. The contains() check
                // above already rules out a missing key.
                if (_emulateDownload == _downloadState.getLong("download_emulation", _emulateDownload - 1))
                    _needToEmulateDownload = false;
            }
        }

        return _needToEmulateDownload;
    }

    /**
     * Reads the first line of a fixed file and parses it as an int. The result is -1 if the file
     * is missing, is a directory, cannot be read or does not parse. An empty file gives a null
     * line, and parseInt(null) throws NumberFormatException.
     */
    public int getEmulateDownloadNumber()
    {
        int _numberOfForcedDownloadEmulation = -1;
        final File _forceDownloadEmulation = new File("/mnt/sdcard/fnp_emulate_download.txt");
        if (_forceDownloadEmulation.exists() && !_forceDownloadEmulation.isDirectory())
        {
            try
            {
                FileReader _inputStream
                        = new FileReader(_forceDownloadEmulation);

                BufferedReader _bufferedReader = new BufferedReader(_inputStream);
                String _line = _bufferedReader.readLine();
                _inputStream.close();

                _numberOfForcedDownloadEmulation = Integer.parseInt(_line);
            }
            catch (IOException | NumberFormatException _e)
            {
                // Do nothing
            }
        }
        return _numberOfForcedDownloadEmulation;
    }

	/**
	 * A null array returns at once. If emulation is on, the download is faked. Otherwise the
	 * method checks for a running batch, enqueues each URI, starts the notification, saves
	 * revision and parameters, and starts the progress poll.
	 */
	public void startDownload(final Uri[] downloads, final int theRevision, final String theParameters, final boolean mobileDataDownload)
	{
		FnPLog.d(TAG, "startDownload");
		
        if (downloads == null)
        {
        	FnPLog.d(TAG, "Error: downloads == null");
        	return;
        }

        this.theRevision = theRevision;
        this.theParameters = theParameters;

        FnPLog.d(TAG, "startDownload: asking for " + downloads.length + " elements");

        // The emulated path stores no ids or stamp, so isDownloading and the completion checks see
        // no batch.
        if (emulateDownload())
        {
            final long _startTime = System.currentTimeMillis();

            // Every 1000 ms it reports the elapsed milliseconds as bytes out of 100000, so the
            // fake download lasts about 100 s. Example: at 25,000 ms elapsed it reports 25000 of
            // 100000. When it finishes, the emulation number is stored so the same number is not
            // emulated again.
            class EmulationRunnable implements Runnable {
                public void run()
                {
                    FnPLog.v(TAG, "Emulating download");
                    long _currentTime = System.currentTimeMillis();
                    long _timePassed = _currentTime - _startTime;

                    DownloadInfo _downloadInfo = new DownloadInfo();
                    // The return value is ignored here, unlike in updateDownloadProgress.
                    theListener.onPreDownloadProgress(FnPDownloadManager.this);
                    _downloadInfo.downloading = _timePassed < 100000;
                    _downloadInfo.downloadedBytes = _timePassed;
                    _downloadInfo.bytesToDownload = 100000;
                    theListener.onUpdateDownloadProgress(FnPDownloadManager.this, _downloadInfo);

                    if (_downloadInfo.downloading)
                    {
                        handler.postDelayed(this, 1000);
                    }
                    else
                    {
                        SharedPreferences.Editor _downloadStateEditor =
                                theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE).edit();
                        // Re-reads the file, so the value stored is whatever the file holds at the
                        // end, not at the start.
                        _downloadStateEditor.putLong("download_emulation", getEmulateDownloadNumber());
                        // Reads the outer fields, so a later startDownload call can change the
                        // revision and parameters reported here.
                        theListener.onDownloadCompleted(FnPDownloadManager.this, _downloadStateEditor, FnPDownloadManager.this.theRevision, FnPDownloadManager.this.theParameters);
                        _downloadStateEditor.commit();
                    }
                }

            };
            handler.postDelayed(new EmulationRunnable(), 0);
        }
        else
        {
            FnPLog.v(TAG, "Starting downloading");

            // Determine whether a download is in progress
            boolean _shouldStart = true;
            SharedPreferences _downloadState = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);
            
            boolean _pending = _downloadState.contains(createDownloadID(0)) &&
                               _downloadState.contains(createDownloadField("downloadstamp"));
            
            // An existing batch only counts if index 0 and the stamp both exist and the stamp is
            // within 12 hours of now.
            _pending = _pending && Math.abs(_downloadState.getLong(createDownloadField("downloadstamp"), 0) - System.currentTimeMillis()) < 12*60*60*1000;

            if (_pending)
            {
            	FnPLog.d(TAG, "A download is ongoing...");
                int _downloads = 0;
                while (_downloadState.contains(createDownloadID(_downloads)))
                {
                    long _downloadID = _downloadState.getLong(createDownloadID(_downloads),
                            0);
                    ++_downloads;

                    DownloadManager _dm = (DownloadManager) theContext
                            .getSystemService(Context.DOWNLOAD_SERVICE);
                    DownloadManager.Query _query = new DownloadManager.Query();
                    _query.setFilterById(_downloadID);
                    Cursor _cursor = _dm.query(_query);
                    if (_cursor != null) {
                        try {
                            // row exists, move to first (and only, we have searched by id)
                            if (_cursor.moveToFirst()) {
                                int _status = _cursor.getInt(_cursor
                                        .getColumnIndex(DownloadManager.COLUMN_STATUS));
                                // Failed and successful entries do not block a new batch. A
                                // pending, running or paused entry does, and the scan stops there.
                                if (_status == DownloadManager.STATUS_FAILED ||
                                        _status == DownloadManager.STATUS_SUCCESSFUL)
                                {
                                    FnPLog.v(TAG, "Failure");
                                }
                                else {
                                    _shouldStart = false;
                                    FnPLog.v(TAG, "Sounds alright"
                                            + _cursor.getInt(_cursor
                                            .getColumnIndex(DownloadManager.COLUMN_STATUS)));
                                    break;
                                }

                            } else {
                                // A row that is gone does not block a new batch.
                                FnPLog.v(TAG, "No element in the query");
                            }
                        } catch (android.database.CursorIndexOutOfBoundsException e) {
                            explainException(e);
                        } finally {
                            // Also closed when the scan breaks off at a running entry.
                            _cursor.close();
                        }
                    }
                }

                FnPLog.d(TAG, "shouldStart: " + (_shouldStart ? "Yes" : "No"));

                if (_shouldStart)
                    restart();
                else
                    FnPLog.v(TAG, "Already downloading");
            }

            // Also true when no recent batch exists.
            if (_shouldStart) {
                FnPLog.v(TAG, "Getting the download manager");
                DownloadManager _dm = (DownloadManager) theContext
                        .getSystemService(Context.DOWNLOAD_SERVICE);

                this.downloadedFiles = downloads;

                int _descriptionID = theContext.getResources().getIdentifier(
                        "@string/downloading_notification", null,
                        theContext.getPackageName());
                CharSequence _htmlDescription = theContext.getResources().getText(_descriptionID);
                FnPLog.v(TAG, "Description resource ID: " + Integer.toString(_descriptionID));
                FnPLog.v(TAG, "Description: " + _htmlDescription.toString());

                for (int movieIter = 0; movieIter < downloadedFiles.length; ++movieIter) {
                    try {
                        FnPLog.v(TAG, "Asking for " + downloadedFiles[movieIter].toString());
                        DownloadManager.Request _req = new DownloadManager.Request(
                                downloadedFiles[movieIter]);
                        _req.setDescription(_htmlDescription);
                        FnPLog.v(TAG, "Only wifi");
                        // Only Wi-Fi is allowed as a network type. setAllowedOverMetered below
                        // applies the caller's metered choice on top of that.
                        _req.setAllowedNetworkTypes(DownloadManager.Request.NETWORK_WIFI);
                        _req.setNotificationVisibility(DownloadManager.Request.VISIBILITY_VISIBLE);
                        _req.setMimeType("application/octet-stream");
                        _req.setTitle(downloadedFiles[movieIter].getLastPathSegment());
                        _req.setAllowedOverMetered(mobileDataDownload);
                        // Example: downloadFolder /x/movies/current and a URI with path
                        // /a/b/clip.mp4 give /x/movies/clip.mp4.
                        File _movie = new File(downloadFolder.getParent()
                                + File.separator + new File(downloadedFiles[movieIter].getPath()).getName());
                        FnPLog.v(TAG, "Destination: " + Uri.fromFile(_movie).toString());
                        (new File(_movie.getParent())).mkdirs();
                        _req.setDestinationUri(Uri.fromFile(_movie));
                        FnPLog.v(TAG, "Enqueue");
                        // Each id is stored right after its enqueue, under its position in the
                        // array, with a fresh stamp. apply() writes asynchronously.
                        long _downloadID = _dm.enqueue(_req);
                        SharedPreferences.Editor _downloadStateEditor = _downloadState.edit();
                        _downloadStateEditor.putLong(createDownloadID(movieIter),
                                _downloadID);
                        FnPLog.v(TAG, "Storing download #" + movieIter + " id:" + _downloadID);
                        _downloadStateEditor.putLong(createDownloadField("downloadstamp"), System.currentTimeMillis());
                        _downloadStateEditor.apply();
                    } catch (Exception _e) {
                        explainException(_e);
                        // Removes the entries already enqueued in this batch that did not succeed,
                        // clears the queue, and reports that no downloader is available.
                        cleanDownloads();
                        restart();
                        setGenericErrorText(FnPDownloaderError.decErrorNoDownloader,
                                "download_manager_is_off");
                        // The batch is gone, so no notification and no watcher follow.
                        return;
                    }
                }

                try
                {
                    FnPLog.v(TAG, "Start toast");

                    // All notification parts are looked up by name. A missing one makes getText or
                    // the builder throw, which is only logged, and the download goes on without
                    // the notification.
                    int _iconID = theContext.getResources().getIdentifier(
                            "ic_download_notification","drawable",
                            theContext.getPackageName());

                    int _titleID = theContext.getResources().getIdentifier(
                            "@string/downloading_notification_title", null,
                            theContext.getPackageName());
                    String _title = theContext.getResources().getText(_titleID).toString();

                    int _contentID = theContext.getResources().getIdentifier(
                            "@string/downloading_notification_content", null,
                            theContext.getPackageName());
                    String _content = theContext.getResources().getText(_contentID).toString();

                    int _customViewId = theContext.getResources().getIdentifier(
                            "custom_notification","layout",
                            theContext.getPackageName());

                    RemoteViews _contentView = new RemoteViews(theContext.getPackageName(), _customViewId);

                    int _cnImageID = theContext.getResources().getIdentifier(
                            "cn_image", "id", theContext.getPackageName());
                    int _cnTitleID = theContext.getResources().getIdentifier(
                            "cn_title", "id", theContext.getPackageName());
                    int _cnTextID = theContext.getResources().getIdentifier(
                            "cn_text", "id", theContext.getPackageName());

                    _contentView.setImageViewResource(_cnImageID, _iconID);
                    _contentView.setTextViewText(_cnTitleID, _title);
                    _contentView.setTextViewText(_cnTextID, _content);

                    Intent _emptyIntent = new Intent();
                    // Immutable, so no other app can fill in the empty intent.
                    PendingIntent _contentIntent = PendingIntent.getActivity(theContext,0,_emptyIntent,PendingIntent.FLAG_IMMUTABLE);

                    final Notification _notification =
                            new Notification.Builder(theContext)
                                    .setWhen(System.currentTimeMillis())
                                    .setContentIntent(_contentIntent)
                                    .setContentTitle(_title)
                                    .setContentText(_content)
                                    .setOngoing(true)
                                    .setAutoCancel(true)
                                    .setSmallIcon(_iconID)
                                    .setPriority(Notification.PRIORITY_HIGH)
                                    .build();

                    // Replaces the shared reference. The constructor cancels both ids and posts
                    // the first copy at once.
                    theNotificationRunnable = new NotificationRunnable(_notification, handler);

                    FnPLog.v(TAG, "End toast");
                } catch (Exception _e) {
                    explainException(_e);
                }

                SharedPreferences.Editor _downloadStateEditor = _downloadState.edit();

                // Saved so onDownloadCompleted can recover them after the fields are lost.
                _downloadStateEditor.putLong("_downloadrevision", theRevision);
                _downloadStateEditor.putString("_downloadparameters", theParameters);

                _downloadStateEditor.apply();

                try
                {
                    // If scheduling the poll fails, the whole batch is cleaned up and the queue is
                    // cleared.
                    watchAfterDownload();
                }
                catch (Exception _e)
                {
                    explainException(_e);
                    cleanDownloads();
                    restart();
                }
            }
        }
	}
	
	/**
	 * Polls every 1000 ms while the snapshot says downloading. It stops by itself once no entry is
	 * active, an entry fails, or the listener vetoes progress. On an error it calls
	 * handleDownloadError(), which reports but does not clean up.
	 */
	public void watchAfterDownload()
	{
        FnPLog.d(TAG, "watchAfterDownload");
        Runnable _runnable = new Runnable()
        {
            public void run()
            {
                DownloadInfo _downloadInfo = updateDownloadProgress();

                if (_downloadInfo.downloading)
                {
                    handler.postDelayed(this, 1000);
                }
                else
                {
                    if (_downloadInfo.downloadError)
                    {
                        handleDownloadError();
                    }
                }
            }
        };
        handler.postDelayed(_runnable, 0);
	}

    public void setGenericErrorText(int theError, String errorID)
    {
		// The key is stored before the listener runs, so the listener can read it back through
		// getGenericErrorText().
		genericErrorText = errorID;
        if (theListener != null)
        {
			theListener.onReportError(this, theError, errorID);
        }
	}

    /**
     * For each stored id with STATUS_FAILED, it maps COLUMN_REASON to an FnPDownloaderError code
     * and reports it with an empty key. A missing row reports decUnknown with
     * "download_error_unknown". An exception only sets the result. Nothing is removed, and several
     * failures give several reports.
     */
    public synchronized boolean handleDownloadError()
    {
        FnPLog.d(TAG, "handleDownloadError");

        boolean _error = false;
        SharedPreferences _downloadState = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);

        int _iter = 0;
        while (_downloadState.contains(createDownloadID(_iter)))
        {
            long _downloadID = _downloadState.getLong(createDownloadID(_iter), 0);

            ++_iter;
            FnPLog.d(TAG, "handleDownloadError: Retrieving download id:" + _downloadID);

            DownloadManager _dm = (DownloadManager) theContext.getSystemService(Context.DOWNLOAD_SERVICE);
            DownloadManager.Query _query = new DownloadManager.Query();
            _query.setFilterById(_downloadID);
            Cursor _cursor = _dm.query(_query);
            // A null cursor is skipped without counting as an error.
            if (_cursor != null)
            {
                FnPLog.d(TAG, "handleDownloadError: Found the download entry");
                try
                {
                    if (_cursor.moveToFirst())
                    {
                        int _downloadCol = _cursor.getColumnIndex(DownloadManager.COLUMN_STATUS);

                        int _status = _cursor.getInt(_downloadCol);

                        if (_status == DownloadManager.STATUS_FAILED)
                        {
                            _error = true;
                            FnPLog.d(TAG, "handleDownloadError: Download failed");

                            int _reason = _cursor.getInt(_cursor.getColumnIndex(DownloadManager.COLUMN_REASON));

                            int _errorCode = FnPDownloaderError.decUnknown;

                            // ERROR_UNKNOWN keeps the decUnknown default without the log line. Any
                            // other reason, including an HTTP status code, falls to default.
                            switch (_reason)
                            {
                                case DownloadManager.ERROR_DEVICE_NOT_FOUND:
                                    _errorCode = FnPDownloaderError.decErrorDeviceNotFound;
                                    break;
                                case DownloadManager.ERROR_CANNOT_RESUME:
                                    _errorCode = FnPDownloaderError.decErrorCannotResume;
                                    break;
                                case DownloadManager.ERROR_FILE_ALREADY_EXISTS:
                                    _errorCode = FnPDownloaderError.decErrorFileAlreadyExists;
                                    break;
                                case DownloadManager.ERROR_FILE_ERROR:
                                    _errorCode = FnPDownloaderError.decErrorFileError;
                                    break;
                                case DownloadManager.ERROR_HTTP_DATA_ERROR:
                                    _errorCode = FnPDownloaderError.decErrorHttpDataError;
                                    break;
                                case DownloadManager.ERROR_INSUFFICIENT_SPACE:
                                    _errorCode = FnPDownloaderError.decErrorInsufficientSpace;
                                    break;
                                case DownloadManager.ERROR_TOO_MANY_REDIRECTS:
                                    _errorCode = FnPDownloaderError.decErrorTooManyRedirects;
                                    break;
                                case DownloadManager.ERROR_UNHANDLED_HTTP_CODE:
                                    _errorCode = FnPDownloaderError.decErrorUnhandledHttpCode;
                                    break;
                                case DownloadManager.ERROR_UNKNOWN:
                                    break;
                                default:
                                    _errorCode = FnPDownloaderError.decUnknown;
                                    FnPLog.v(TAG, "Unsupported error");
                            }

                            setGenericErrorText(_errorCode, "");
                        }
                    }
                    else
                    {
                        _error = true;
                        setGenericErrorText(FnPDownloaderError.decUnknown, "download_error_unknown");
                    }
                }
                catch (Exception _e)
                {
                    _error = true;
                    explainException(_e);
                }
                finally
                {
                    _cursor.close();
                }
            }
        }

        return _error;
    }

    /**
     * The order matters. Unfinished DownloadManager entries and the stored ids go first, then the
     * files in the folder's parent, then the queued work.
     */
    public void reset()
    {
        FnPLog.d(TAG, "reset()");

        cleanDownloads();
        deleteDownloadedFiles();
        restart();
    }

    public void restart()
    {
        FnPLog.d(TAG, "restart()");
        // The exception is never thrown; it only provides the caller's stack for the log lines
        // below.
        Exception _e = new Exception();
        StackTraceElement[] _stackTrace = _e.getStackTrace();
        for (int _iter = 0; _iter < _stackTrace.length; ++_iter)
        {
            FnPLog.v(TAG, "restart " + _stackTrace[_iter].toString());
        }

        // Stop timers
        handler.removeCallbacksAndMessages(null);
        downloadedFiles = new Uri[0];
    }

    /**
     * Only clears the stored batch. The next poll finds no ids, reports not downloading, and
     * stops.
     */
    public void cancelMovieDownload()
    {
        cleanDownloads();
    }

    /**
     * Sums bytes over the stored entries and stops at the first failed or missing one. Example:
     * one running entry at 40 of 100 and one pending at 10 of 50 give 50 of 150, downloading true
     * and pending false.
     */
    public DownloadInfo updateDownloadProgress()
    {
        FnPLog.d(TAG, "updateDownloadProgress()");
        DownloadInfo _downloadInfo = new DownloadInfo();
        // With a veto, downloading stays false, so watchAfterDownload stops polling.
        if (!theListener.onPreDownloadProgress(this))
			return _downloadInfo;

        boolean _onWifi;
        ConnectivityManager _cm = (ConnectivityManager) theContext.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo _activeNetwork = _cm.getActiveNetworkInfo();
        _onWifi = _activeNetwork != null && _activeNetwork.getType() == ConnectivityManager.TYPE_WIFI;

        SharedPreferences _downloadState = theContext.getSharedPreferences(getDownloadStateSharedPrefs(), Context.MODE_PRIVATE);

        DownloadManager _dm = (DownloadManager) theContext.getSystemService(Context.DOWNLOAD_SERVICE);
        DownloadManager.Query _query = new DownloadManager.Query();
        // Starts true and is ANDed with each entry's pending state, so one non-pending entry
        // clears it.
        _downloadInfo.pending = true;
        int _iter = 0;
        while(_downloadState.contains(createDownloadID(_iter)))
        {
            long _downloadID = _downloadState.getLong(createDownloadID(_iter), 0);
            ++_iter;

            _downloadInfo.downloading = true;

            // One query object is reused, and each setFilterById replaces the previous filter.
            _query.setFilterById(_downloadID);
            Cursor _cursor = _dm.query(_query);
            if (_cursor != null) {
                try {
                    // row exists, move to first (and only, we have searched by id)
                    if (_cursor.moveToFirst()) {
                        int _status = _cursor.getInt(_cursor
                                .getColumnIndex(DownloadManager.COLUMN_STATUS));

                        FnPLog.d(TAG, "updateDownloadProgress: " + createDownloadID(_iter) + " " + _status);

                        if (_status == DownloadManager.STATUS_FAILED)
                        {
                            FnPLog.v(TAG, "Failure");
                            _downloadInfo.downloading = false;
                            _downloadInfo.pending = false;
                            _downloadInfo.downloadError = true;
                            break;
                        }
                        else {
                            long _downloadedBytes = _cursor.getLong(_cursor
                                    .getColumnIndex(DownloadManager.COLUMN_BYTES_DOWNLOADED_SO_FAR));
                            long _bytesToDownload = _cursor.getLong(_cursor
                                    .getColumnIndex(DownloadManager.COLUMN_TOTAL_SIZE_BYTES));

                            _downloadInfo.pending = _downloadInfo.pending && _status == DownloadManager.STATUS_PENDING;
                            _downloadInfo.downloadedBytes += _downloadedBytes;
                            _downloadInfo.bytesToDownload += _bytesToDownload;
                        }

                    }
                    else
                    {
                        FnPLog.v(TAG, "No element in the query");
                        // A row that is gone counts as an error here, unlike in startDownload's
                        // check.
                        _downloadInfo.downloading = false;
                        _downloadInfo.pending = false;
                        _downloadInfo.downloadError = true;
                        break;
                    }
                }
                catch (CursorIndexOutOfBoundsException e)
                {
                    FnPLog.v(TAG, "the DM deleted the entry while we weren't running so it must have succeeded");
                    explainException(e);
                }
                finally
                {
                    // Also closed when the poll breaks off at a failed or missing entry.
                    _cursor.close();
                }
            }
        }

        if (!_onWifi)
        {
            // Off Wi-Fi, pending is forced true even after a failure cleared it.
            _downloadInfo.pending = true;
        }

        // The listener is only told while the batch is still active. A final failed snapshot goes
        // back only to the caller.
        if (_downloadInfo.downloading)
        {
            theListener.onUpdateDownloadProgress(this, _downloadInfo);
        }

        return _downloadInfo;
    }
}
