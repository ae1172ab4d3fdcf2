/*
 * Tests APKXHelperProxy against an APKXDownloader wired through AppHelper. They check the paths it
 * gives for expansion files, whether a download service is started, and what it reports to the
 * native side for instance 99: progress, errors and completion. setUp clears the proxy's singleton
 * field, because create otherwise keeps returning the first instance, and routes the downloader's
 * listener events to the proxy. Each test writes zero-filled files under the obb folder for
 * com.pelsavia.vr360. A file whose size matches the declared one counts as present, and the
 * movie's alias cds_portal.mp4 is filled by copying the main file.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Environment;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;

import host.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.nio.file.Files;

import unnamed.DownloaderServiceBase;

@RunWith(RobolectricTestRunner.class)
public class ExpansionFileTest
{
    /**
     * An empty concrete subclass so the downloader has a service class to start and the test a
     * component to bind.
     */
    public static class MovieDownloaderService extends DownloaderServiceBase
    {
    }

    /** The app's helper: its expansion files, downloaded by an APKXDownloader. */
    static class AppHelper implements IAPKXHelper
    {
        final APKXDownloader<MovieDownloaderService> downloader;

        AppHelper(Activity activity)
        {
            downloader = new APKXDownloader<>(activity);
            // The tests find this entry under main.3.com.pelsavia.vr360.obb and expect 100 bytes
            // there; movie.mp4 resolves to the alias cds_portal.mp4 in the same folder.
            downloader.addExpansionFile(new APKXDownloader.APKXFile(true, 3, 100, "movie.mp4", "cds_portal.mp4"));
            // The entry with false is found as patch.3.com.pelsavia.vr360.obb, expected at 50
            // bytes, and has no alias, so its path is the patch file itself.
            downloader.addExpansionFile(new APKXDownloader.APKXFile(false, 3, 50, "subtitles.srt"));
        }

        public String getAPKXPath(String resourceName)
        {
            return downloader.getPath(resourceName);
        }

        public void startAPKXDownload()
        {
            downloader.startDownload(MovieDownloaderService.class);
        }

        public boolean isDownloading()
        {
            return downloader.isDownloading();
        }
    }

    private Activity activity;
    private AppHelper helper;
    private APKXHelperProxy proxy;
    private File saved;

    @Before
    public void setUp()
    {
        NativeEngine.clear();
        ReflectionHelpers.setStaticField(APKXHelperProxy.class, "mInstance", null);
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        helper = new AppHelper(activity);
        proxy = APKXHelperProxy.create(helper);
        // A second create with a different helper returns the same proxy, which is why setUp
        // resets mInstance first.
        assertSame(proxy, APKXHelperProxy.create(new AppHelper(activity)));
        // This id comes back as argument 0 of the native reports checked below.
        proxy.setNativeInstance(99);
        helper.downloader.setListener(proxy);
        saved = new File(Environment.getExternalStorageDirectory(), "Android/obb/com.pelsavia.vr360");
        saved.mkdirs();
    }

    private File write(String name, int size) throws Exception
    {
        File file = new File(saved, name);
        file.getParentFile().mkdirs();
        // Only the size matters to the checks, so the content is all zeros.
        Files.write(file.toPath(), new byte[size]);
        return file;
    }

    private static NativeEngine.Call lastError()
    {
        return NativeEngine.last("APKXHelperProxy.nativeOnReportError");
    }

    @Test
    public void filesAlreadyThereNeedNoDownloadAndGiveTheirPaths() throws Exception
    {
        File main = write("main.3.com.pelsavia.vr360.obb", 100);
        write("patch.3.com.pelsavia.vr360.obb", 50);

        proxy.startAPKXDownload();
        // Both files already have their declared sizes, so no service is started and no download
        // is under way.
        assertNull(shadowOf(activity.getApplication()).getNextStartedService());
        assertFalse(proxy.isDownloading());
        assertEquals(new File(saved, "patch.3.com.pelsavia.vr360.obb").getPath(), proxy.getAPKXPath("subtitles.srt"));
        assertEquals(new File(saved, "cds_portal.mp4").getPath(), proxy.getAPKXPath("movie.mp4"));
        // An unknown resource gives an empty string, not null.
        assertEquals("", proxy.getAPKXPath("unknown"));

        // The alias does not exist until sanityCheck copies the main file into it byte for byte.
        assertFalse(new File(saved, "cds_portal.mp4").exists());
        helper.downloader.sanityCheck();
        assertArrayEquals(Files.readAllBytes(main.toPath()), Files.readAllBytes(new File(saved, "cds_portal.mp4").toPath()));
    }

    @Test
    public void neededDownloadConnectsAndEndsInTheLicenceRefusal() throws Exception
    {
        // 99 bytes instead of the declared 100 makes the main file count as missing, so a download
        // is needed.
        write("main.3.com.pelsavia.vr360.obb", 99);
        MovieDownloaderService service = Robolectric.buildService(MovieDownloaderService.class).create().get();
        ComponentName component = new ComponentName(activity, MovieDownloaderService.class);
        // Hands the service's binder to bindService for this component, so the downloader's bind
        // reaches the built service.
        shadowOf(activity.getApplication()).setComponentNameAndServiceForBindService(component, service.onBind(null));

        proxy.startAPKXDownload();
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(activity.getApplication()).getNextStartedService();
        assertEquals(component, started.getComponent());

        // Robolectric only records the started intent, so the command is delivered by hand. The
        // service then ends on a licence refusal, which the proxy reports with
        // decErrorUnauthorized and this message, and with no completion.
        service.onStartCommand(started, 0, 1);
        ShadowLooper.idleMainLooper();
        NativeEngine.Call error = lastError();
        assertEquals(99L, error.arg(0));
        assertEquals(FnPDownloaderError.decErrorUnauthorized, error.arg(1));
        assertEquals("Download failed: no license", error.arg(2));
        assertFalse(proxy.isDownloading());
        assertTrue(NativeEngine.calls("APKXHelperProxy.nativeOnDownloadCompleted").isEmpty());
        helper.downloader.disconnect();
    }

    @Test
    public void eachFailureStateIsReportedWithItsCode()
    {
        // Each state from 16 to 19 is paired with the error code the proxy must report for it.
        int[][] statesAndCodes = {
                {16, FnPDownloaderError.decErrorHttpDataError},
                {17, FnPDownloaderError.decErrorInsufficientSpace},
                {18, FnPDownloaderError.decErrorCanceled},
                {19, FnPDownloaderError.decUnknown},
        };
        for (int[] stateAndCode : statesAndCodes)
        {
            // State 4 sets downloading before each failure, so every pass checks that the failure
            // clears it.
            helper.downloader.onDownloadStateChanged(4);
            assertTrue(proxy.isDownloading());
            helper.downloader.onDownloadStateChanged(stateAndCode[0]);
            assertEquals("state " + stateAndCode[0], stateAndCode[1], lastError().arg(1));
            assertFalse(proxy.isDownloading());
        }
        helper.downloader.onDownloadStateChanged(4);
        // State 3 after 4 keeps the download running and adds no error, leaving one report per
        // failure, 4 in all.
        helper.downloader.onDownloadStateChanged(3);
        assertTrue(proxy.isDownloading());
        assertEquals(4, NativeEngine.calls("APKXHelperProxy.nativeOnReportError").size());
    }

    @Test
    public void progressReachesNativeAndCompletionCopiesTheAliasesFirst() throws Exception
    {
        DownloadProgressInfo progress = new DownloadProgressInfo(150, 60, 3000, 1.5f);
        helper.downloader.onDownloadProgress(progress);
        // The progress object reaches native unchanged, the same instance, as argument 1.
        assertSame(progress, NativeEngine.calls("APKXHelperProxy.nativeOnUpdateDownloadProgress").get(0).arg(1));

        File main = write("main.3.com.pelsavia.vr360.obb", 100);
        boolean[] seen = new boolean[2];
        // This listener records, at the moment of completion, whether the alias already holds the
        // main file's bytes and whether downloading is still set, then forwards to the proxy.
        helper.downloader.setListener(new APKXDownloader.Listener()
        {
            public void onDownloadProgress(DownloadProgressInfo info) {}
            public void onReportError(int error, String message) {}

            public void onDownloadCompleted()
            {
                seen[0] = new File(proxy.getAPKXPath("movie.mp4")).length() == main.length();
                seen[1] = proxy.isDownloading();
                proxy.onDownloadCompleted();
            }
        });
        helper.downloader.onDownloadStateChanged(4);
        helper.downloader.onDownloadStateChanged(5);
        assertTrue(seen[0]);
        assertTrue(seen[1]);
        // Downloading is cleared only after the listener ran, since seen[1] was true inside it.
        assertFalse(proxy.isDownloading());
        assertEquals(99L, NativeEngine.calls("APKXHelperProxy.nativeOnDownloadCompleted").get(0).arg(0));

        // An alias that cannot be written, a folder that is not empty, ends the download in an error.
        assertTrue(new File(saved, "cds_portal.mp4").delete());
        // With the alias turned into a non-empty folder, copying fails, so the completion state
        // gives decErrorFileError and no second completion.
        write("cds_portal.mp4/kept", 1);
        helper.downloader.setListener(proxy);
        helper.downloader.onDownloadStateChanged(4);
        helper.downloader.onDownloadStateChanged(5);
        assertEquals(FnPDownloaderError.decErrorFileError, lastError().arg(1));
        assertEquals(1, NativeEngine.calls("APKXHelperProxy.nativeOnDownloadCompleted").size());
        assertFalse(proxy.isDownloading());
    }
}
