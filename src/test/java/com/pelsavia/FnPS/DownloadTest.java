/*
 * Robolectric tests of FnPDownloadManager and FnPDownloadManagerWrapper, the wrapper that reports
 * to native, running against the shadow DownloadManager. A batch of URLs is enqueued under a
 * signature. Its state lives in a SharedPreferences file named DOWNLOAD_STATE_SHARED_PREFS plus
 * "_" plus the signature, with one stored download id per URL index. The manager's checks run on
 * other threads and on the main looper. Tests therefore change shadow request status, send
 * ACTION_DOWNLOAD_COMPLETE broadcasts, move the looper clock with pass, and then poll
 * NativeEngine's call record until the expected callback appears. AndroidManagerTest also uses
 * await.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;

import com.pelsavia.ProjectActivity;

import host.NativeEngine;
import host.ShadowDownloadManagerReasons;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.ByteBuffer;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

@RunWith(RobolectricTestRunner.class)
public class DownloadTest
{
    /**
     * The file name keeps the signature movie.set as given, while its keys use movie_set, as
     * storedId shows.
     */
    private static final String PREFS = FnPDownloadManager.DOWNLOAD_STATE_SHARED_PREFS + "_movie.set";

    private Context context;
    private DownloadManager system;
    private File folder;
    /**
     * A direct 4-byte buffer given to create. The completion test checks that the wrapper hands
     * this same buffer back as nativeOnDownloadCompleted's first argument.
     */
    private final ByteBuffer data = ByteBuffer.allocateDirect(4);

    @Before
    public void setUp()
    {
        NativeEngine.clear();
        context = RuntimeEnvironment.getApplication();
        system = (DownloadManager) context.getSystemService(Context.DOWNLOAD_SERVICE);
        // Downloads land in a movies folder under the app's external files dir, and the wrapper
        // receives this folder's path.
        folder = new File(context.getExternalFilesDir(null), "movies");
    }

    /** Waits, up to 5 s, for what another thread does. */
    public static void await(BooleanSupplier condition) throws InterruptedException
    {
        // 250 tries of 20 ms make the 5 s limit. The final assert checks once more, so a condition
        // met during the last sleep still passes.
        for (int wait = 0; wait < 250 && !condition.getAsBoolean(); wait++)
        {
            Thread.sleep(20);
        }
        assertTrue("timed out", condition.getAsBoolean());
    }

    private static void awaitNative(String name, int count) throws InterruptedException
    {
        // Counts every call of that name since the last NativeEngine.clear, so count is a running
        // total rather than the number of new calls.
        await(() -> NativeEngine.calls(name).size() >= count);
    }

    /** Waits for a log line, which marks how far another thread has gone. */
    public static void awaitLog(String message) throws InterruptedException
    {
        await(() -> {
            // arg(2) of a native log call is the message, and the first match ends the wait.
            for (NativeEngine.Call log : NativeEngine.calls("FnPLog.nativeLogMessage"))
            {
                if (log.arg(2).equals(message))
                {
                    return true;
                }
            }
            return false;
        });
    }

    /** Lets the host's clock run, as the seconds pass on a device. */
    private static void pass(long seconds)
    {
        // Runs the delayed work posted to the main looper within that many seconds. One second is
        // enough for the next progress report.
        ShadowLooper.idleMainLooper(seconds, TimeUnit.SECONDS);
    }

    private ShadowDownloadManager.ShadowRequest request(long id)
    {
        // Shadow.extract gives the ShadowRequest behind the enqueued Request, so its destination,
        // title and network settings can be read.
        return Shadow.extract(shadowOf(system).getRequest(id));
    }

    private SharedPreferences state()
    {
        return context.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
    }

    private long storedId(int index)
    {
        // Returns -1 when no id is stored, which is also the state after the batch is cleaned up.
        return state().getLong("movie_set_downloadid_" + index, -1);
    }

    private static final String[] TWO = {"https://cdn.example/v1/intro.mp4", "https://cdn.example/v1/main.mp4"};

    private FnPDownloadManagerWrapper startTwo()
    {
        // VR360 becomes the title of the download notification.
        FnPDownloadManagerWrapper wrapper = FnPDownloadManagerWrapper.create(data, "movie.set", context, folder.getPath(), "VR360");
        // false keeps metered networks disallowed, as the first test asserts.
        wrapper.startDownload(TWO, false);
        return wrapper;
    }

    private NotificationManager notifications()
    {
        return (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
    }

    private static int lastError()
    {
        // arg(1) of nativeOnReportError is the error code, and arg(2) is a status string.
        return (Integer) NativeEngine.last("FnPDownloadManagerWrapper.nativeOnReportError").arg(1);
    }

    @Test
    public void startDownloadEnqueuesEachUrlToTheMovieFolderWithItsNotification()
    {
        startTwo();

        assertEquals(2, shadowOf(system).getRequestCount());
        // Each URL's file name is used both as its destination in the folder and as its request
        // title. Only Wi-Fi is allowed, and metered networks are refused when the flag is false.
        ShadowDownloadManager.ShadowRequest intro = request(storedId(0));
        ShadowDownloadManager.ShadowRequest main = request(storedId(1));
        assertEquals(Uri.fromFile(new File(folder, "intro.mp4")), intro.getDestination());
        assertEquals(Uri.fromFile(new File(folder, "main.mp4")), main.getDestination());
        assertEquals("main.mp4", main.getTitle().toString());
        assertEquals("Downloading the movie", main.getDescription().toString());
        assertEquals(DownloadManager.Request.NETWORK_WIFI, main.getAllowedNetworkTypes());
        assertFalse(main.getAllowedOverMetered());
        // A start stamp is stored with the batch, and cancelMovieDownload removes it.
        assertTrue(state().contains("movie_set_downloadstamp"));

        // The ongoing notification uses NOTIFICATION_FIRST_INDEX and takes the given app name as
        // its title. Its content intent is immutable.
        Notification ongoing = shadowOf(notifications()).getNotification(FnPDownloadManager.NOTIFICATION_FIRST_INDEX);
        assertEquals("VR360", ongoing.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The movie is downloading", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertTrue((ongoing.flags & Notification.FLAG_ONGOING_EVENT) != 0);
        assertTrue(ongoing.contentIntent.isImmutable());

        FnPDownloadManagerWrapper mobile = FnPDownloadManagerWrapper.create(data, "mobile", context, folder.getPath(), "VR360");
        // true allows metered networks, but the allowed network types remain Wi-Fi only.
        mobile.startDownload(new String[] {"https://cdn.example/v1/extra.mp4"}, true);
        long id = context.getSharedPreferences(FnPDownloadManager.DOWNLOAD_STATE_SHARED_PREFS + "_mobile", Context.MODE_PRIVATE).getLong("mobile_downloadid_0", -1);
        assertEquals(DownloadManager.Request.NETWORK_WIFI, request(id).getAllowedNetworkTypes());
        assertTrue(request(id).getAllowedOverMetered());
    }

    @Test
    public void progressIsSummedEverySecondAndCompletionReachesNative() throws Exception
    {
        startTwo();
        // For i = 0 and 1, intro reports 40 of 100 bytes and main reports 50 of 100.
        for (int i = 0; i < 2; i++)
        {
            request(storedId(i)).setStatus(DownloadManager.STATUS_RUNNING);
            request(storedId(i)).setBytesSoFar(40 + i * 10);
            request(storedId(i)).setTotalSize(100);
        }
        // The first progress report arrives without moving the looper clock.
        awaitNative("FnPDownloadManagerWrapper.nativeOnUpdateDownloadProgress", 1);
        // Main moves to 90, and after one second the next report sums both: 40 + 90 = 130 of 100 +
        // 100 = 200 bytes, still downloading.
        request(storedId(1)).setBytesSoFar(90);
        pass(1);
        awaitNative("FnPDownloadManagerWrapper.nativeOnUpdateDownloadProgress", 2);
        List<NativeEngine.Call> progress = NativeEngine.calls("FnPDownloadManagerWrapper.nativeOnUpdateDownloadProgress");
        FnPDownloadManager.DownloadInfo info = (FnPDownloadManager.DownloadInfo) progress.get(1).arg(1);
        assertTrue(info.downloading);
        assertEquals(130, info.downloadedBytes);
        assertEquals(200, info.bytesToDownload);

        // Both downloads succeed, but the broadcast names only intro's id, and that one broadcast
        // is enough to complete the batch.
        request(storedId(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        request(storedId(1)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, storedId(0)));
        ShadowLooper.idleMainLooper();
        awaitNative("FnPDownloadManagerWrapper.nativeOnDownloadCompleted", 1);

        // Completion makes one completed-download notification call and asks native once whether
        // to delay the check. The stored id is cleared, but both requests stay in the system
        // DownloadManager.
        assertEquals(1, NativeEngine.calls("FnPDownloadManagerWrapper.nativeCreateNotificationForCompletedDownload").size());
        assertEquals(1, NativeEngine.calls("FnPDownloadManagerWrapper.nativeShouldDelayDownloadCheck").size());
        assertEquals(data, NativeEngine.calls("FnPDownloadManagerWrapper.nativeOnDownloadCompleted").get(0).arg(0));
        assertEquals(-1, storedId(0));
        assertEquals(2, shadowOf(system).getRequestCount());
    }

    /** The app's listener, which hears the revision and parameters of its batch. */
    static class Listener implements FnPDownloadManager.FnPDownloadManagerListener
    {
        /**
         * Each completion is recorded as "revision parameters". The check thread reads delay and
         * writes completed, so both are accessed under the listener's lock.
         */
        final List<String> completed = new ArrayList<>();
        boolean delay = true;

        public void onUpdateDownloadProgress(FnPDownloadManager manager, FnPDownloadManager.DownloadInfo info) {}
        public void createNotificationForCompletedDownload(FnPDownloadManager manager) {}
        /**
         * Always lets a progress check go on.
         */
        public boolean onPreDownloadProgress(FnPDownloadManager manager) { return true; }
        public synchronized boolean shouldDelayDownloadCheck(FnPDownloadManager manager) { return delay; }
        public void onReportError(FnPDownloadManager manager, int error, String status) {}

        public synchronized void onDownloadCompleted(FnPDownloadManager manager, SharedPreferences.Editor editor, int revision, String parameters)
        {
            completed.add(revision + " " + parameters);
        }
    }

    @Test
    public void completionWaitsWhileTheListenerDelaysAndGivesTheStoredRevisionAndParameters() throws Exception
    {
        Listener listener = new Listener();
        // The manager is built directly so that a revision (7) and parameters (lang=fr) can be
        // passed. The wrapper's startDownload takes neither.
        FnPDownloadManager manager = new FnPDownloadManager("movie.set", context, listener, new File(folder, "x"), "VR360");
        manager.startDownload(new Uri[] {Uri.parse("https://cdn.example/v2/main.mp4")}, 7, "lang=fr", false);
        request(storedId(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);

        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, storedId(0)));
        ShadowLooper.idleMainLooper();
        // The sleep gives a background check time to run. Because delay is still true, nothing
        // completes.
        Thread.sleep(100);
        assertTrue(listener.completed.isEmpty());

        synchronized (listener)
        {
            listener.delay = false;
        }
        // Two seconds of looper time let a later check run, now without the delay.
        pass(2);
        await(() -> !listener.completed.isEmpty());
        assertEquals("7 lang=fr", listener.completed.get(0));
        assertFalse(state().contains("_downloadrevision"));
    }

    @Test
    public void eachFailureReasonIsReportedWithItsCode() throws Exception
    {
        // Each DownloadManager failure reason paired with the code expected for it. 404 is an HTTP
        // status rather than a named reason, and like ERROR_UNKNOWN it maps to decUnknown.
        int[][] reasonsAndCodes = {
                {DownloadManager.ERROR_DEVICE_NOT_FOUND, FnPDownloaderError.decErrorDeviceNotFound},
                {DownloadManager.ERROR_CANNOT_RESUME, FnPDownloaderError.decErrorCannotResume},
                {DownloadManager.ERROR_FILE_ALREADY_EXISTS, FnPDownloaderError.decErrorFileAlreadyExists},
                {DownloadManager.ERROR_FILE_ERROR, FnPDownloaderError.decErrorFileError},
                {DownloadManager.ERROR_HTTP_DATA_ERROR, FnPDownloaderError.decErrorHttpDataError},
                {DownloadManager.ERROR_INSUFFICIENT_SPACE, FnPDownloaderError.decErrorInsufficientSpace},
                {DownloadManager.ERROR_TOO_MANY_REDIRECTS, FnPDownloaderError.decErrorTooManyRedirects},
                {DownloadManager.ERROR_UNHANDLED_HTTP_CODE, FnPDownloaderError.decErrorUnhandledHttpCode},
                {DownloadManager.ERROR_UNKNOWN, FnPDownloaderError.decUnknown},
                {404, FnPDownloaderError.decUnknown},
        };
        // A batch of its own for each reason, since a batch is cleaned up after its error is reported.
        for (int reason = 0; reason <= reasonsAndCodes.length; reason++)
        {
            // The loop runs one pass past the table. In that last pass, intro's request is removed
            // instead of main failing, and the batch is still reported as decUnknown with status
            // download_error_unknown, which is checked after the loop.
            String signature = "reason" + reason;
            FnPDownloadManagerWrapper.create(data, signature, context, folder.getPath(), "VR360").startDownload(TWO, false);
            SharedPreferences batch = context.getSharedPreferences(FnPDownloadManager.DOWNLOAD_STATE_SHARED_PREFS + "_" + signature, Context.MODE_PRIVATE);
            long[] ids = {batch.getLong(signature + "_downloadid_0", -1), batch.getLong(signature + "_downloadid_1", -1)};
            // Progress calls add up across batches, so pass n waits for n + 1 calls in total.
            awaitNative("FnPDownloadManagerWrapper.nativeOnUpdateDownloadProgress", reason + 1);
            if (reason < reasonsAndCodes.length)
            {
                // Main fails with this row's reason, and the completion broadcast below names
                // main's id.
                request(ids[1]).setStatus(DownloadManager.STATUS_FAILED);
                ShadowDownloadManagerReasons.setReason(ids[1], reasonsAndCodes[reason][0]);
            }
            else
            {
                system.remove(ids[0]);
            }
            context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ids[1]));
            ShadowLooper.idleMainLooper();
            awaitNative("FnPDownloadManagerWrapper.nativeOnReportError", reason + 1);
            if (reason < reasonsAndCodes.length)
            {
                // The message includes the reason so that a failing row can be identified.
                assertEquals("reason " + reasonsAndCodes[reason][0], reasonsAndCodes[reason][1], lastError());
            }
        }
        assertEquals(FnPDownloaderError.decUnknown, lastError());
        assertEquals("download_error_unknown", NativeEngine.last("FnPDownloadManagerWrapper.nativeOnReportError").arg(2));
    }

    @Test
    public void failedBatchIsReportedCleanedAndItsFilesDeleted() throws Exception
    {
        startTwo();
        // A partial intro file is on disk when the batch fails, and the failure has to delete it.
        Files.write(new File(folder, "intro.mp4").toPath(), new byte[] {1, 2});
        request(storedId(0)).setStatus(DownloadManager.STATUS_FAILED);
        ShadowDownloadManagerReasons.setReason(storedId(0), DownloadManager.ERROR_INSUFFICIENT_SPACE);

        // The broadcast carries no download id, yet the failure is still found among the batch's
        // stored downloads.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE));
        ShadowLooper.idleMainLooper();
        awaitNative("FnPDownloadManagerWrapper.nativeOnReportError", 1);
        await(() -> !new File(folder, "intro.mp4").exists());

        assertEquals(FnPDownloaderError.decErrorInsufficientSpace, lastError());
        assertTrue(NativeEngine.calls("FnPDownloadManagerWrapper.nativeOnDownloadCompleted").isEmpty());
        assertTrue(NativeEngine.calls("FnPDownloadManagerWrapper.nativeCreateNotificationForCompletedDownload").isEmpty());
        // The downloading notification, still alternating when the batch failed, is gone too.
        assertEquals(0, shadowOf(notifications()).size());
        // After a failure the ids are cleared and both requests are removed from the system
        // DownloadManager. After success they are kept.
        assertEquals(-1, storedId(0));
        assertEquals(0, shadowOf(system).getRequestCount());
    }

    @Test
    public void pendingBatchResumesWatchingWhenTheWrapperIsMadeAgain() throws Exception
    {
        startTwo();
        // One running and one pending download leave the batch in progress.
        request(storedId(0)).setStatus(DownloadManager.STATUS_RUNNING);
        request(storedId(1)).setStatus(DownloadManager.STATUS_PENDING);
        awaitNative("FnPDownloadManagerWrapper.nativeOnUpdateDownloadProgress", 1);
        NativeEngine.clear();

        // A new wrapper with the same signature finds the stored ids, reports that it is
        // downloading, and sends progress again. A different signature has no stored state.
        FnPDownloadManagerWrapper again = FnPDownloadManagerWrapper.create(data, "movie.set", context, folder.getPath(), "VR360");
        assertTrue(again.isDownloading());
        awaitNative("FnPDownloadManagerWrapper.nativeOnUpdateDownloadProgress", 1);

        FnPDownloadManagerWrapper fresh = FnPDownloadManagerWrapper.create(data, "other", context, folder.getPath(), "VR360");
        assertFalse(fresh.isDownloading());
    }

    @Test
    public void cancelDeleteAndResetClearTheBatch() throws Exception
    {
        FnPDownloadManagerWrapper wrapper = startTwo();
        // Only intro has finished. Cancel removes the notification, the ids and the stamp, and
        // leaves one of the two requests in the system DownloadManager.
        request(storedId(0)).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        wrapper.cancelMovieDownload();
        assertEquals(0, shadowOf(notifications()).size());
        assertEquals(-1, storedId(0));
        assertFalse(state().contains("movie_set_downloadstamp"));
        assertEquals(1, shadowOf(system).getRequestCount());

        Files.write(new File(folder, "main.mp4").toPath(), new byte[] {1});
        // The revision and parameters are written by hand under the batch's keys, to show that
        // deleteDownloadedData clears them along with the folder's files.
        state().edit().putLong("movie_set_downloadrevision", 3).putString("movie_set_downloadparameters", "p").commit();
        wrapper.deleteDownloadedData();
        assertFalse(new File(folder, "main.mp4").exists());
        assertFalse(state().contains("movie_set_downloadrevision"));
        assertFalse(state().contains("movie_set_downloadparameters"));

        startTwo();
        Files.write(new File(folder, "intro.mp4").toPath(), new byte[] {1});
        // reset, on a manager built directly, clears the ids of the batch started just before it
        // and deletes that batch's files.
        FnPDownloadManager manager = new FnPDownloadManager("movie.set", context, new Listener(), new File(folder, "x"), "VR360");
        manager.reset();
        assertEquals(-1, storedId(0));
        assertFalse(new File(folder, "intro.mp4").exists());
    }

    @Test
    public void controlFileSwitchesOnAnEmulatedDownloadOnce() throws Exception
    {
        // This fixed path is the control file. A number in it switches emulation on and is saved
        // as download_emulation, while text that is not a number gives -1.
        File control = new File("/mnt/sdcard/fnp_emulate_download.txt");
        assertTrue(control.getParentFile().isDirectory() || control.getParentFile().mkdirs());
        try
        {
            Files.write(control.toPath(), "5\n".getBytes());
            FnPDownloadManagerWrapper wrapper = startTwo();
            // With emulation on, nothing is enqueued, yet progress and completion still reach
            // native. After 101 s, the last report is no longer downloading and shows 100000 bytes
            // to download.
            assertEquals(0, shadowOf(system).getRequestCount());
            awaitNative("FnPDownloadManagerWrapper.nativeOnUpdateDownloadProgress", 1);
            pass(101);
            awaitNative("FnPDownloadManagerWrapper.nativeOnDownloadCompleted", 1);
            FnPDownloadManager.DownloadInfo last = (FnPDownloadManager.DownloadInfo) NativeEngine.last("FnPDownloadManagerWrapper.nativeOnUpdateDownloadProgress").arg(1);
            assertFalse(last.downloading);
            assertEquals(100000, last.bytesToDownload);
            assertEquals(5, state().getLong("download_emulation", -1));

            // The next start enqueues a real request, so the emulation applies to one download
            // only.
            wrapper.startDownload(new String[] {"https://cdn.example/v1/main.mp4"}, false);
            assertEquals(1, shadowOf(system).getRequestCount());

            Files.write(control.toPath(), "five".getBytes());
            FnPDownloadManager manager = ReflectionHelpers.getField(wrapper, "downloadManager");
            assertEquals(-1, manager.getEmulateDownloadNumber());
        }
        finally
        {
            // Deleted in finally so the file cannot switch emulation on in later tests.
            control.delete();
        }
    }

    @Test
    public void clickOnTheSystemNotificationOpensTheApp()
    {
        // A click on the system download notification starts ProjectActivity.
        context.sendBroadcast(new Intent(DownloadManager.ACTION_NOTIFICATION_CLICKED).setPackage(context.getPackageName()));
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(ProjectActivity.class.getName(), started.getComponent().getClassName());
    }
}
