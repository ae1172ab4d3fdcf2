/*
 * Robolectric tests that build ProjectActivity through its lifecycle and check what it hands to
 * the native layer, what it logs and what it does to Android services. Native calls are read back
 * from NativeEngine by a "Class.method" name, and setUp clears them before each test, so only
 * calls made by that test's activity count. The lastArg and logged helpers are how most assertions
 * read results. engineDownloads builds the download wrapper that the two download tests start
 * batches with, and the other tests each cover one public hook or broadcast.
 */
package com.pelsavia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.DownloadManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.AudioManager;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pelsavia.FnPS.DownloadTest;
import com.pelsavia.FnPS.FnPDownloadManager;
import com.pelsavia.FnPS.FnPDownloadManagerWrapper;

import host.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowContextImpl;
import org.robolectric.shadows.ShadowDownloadManager;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;

import java.lang.ref.WeakReference;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ProxySelector;
import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.TimeUnit;


@RunWith(RobolectricTestRunner.class)
public class VR360ActivityTest
{
    @Before
    public void setUp()
    {
        // Without this, a call made by an activity in an earlier test could satisfy a lastArg or
        // calls(...).isEmpty() check here.
        NativeEngine.clear();
    }

    /**
     * Fails the test with "<name> was not called" when NativeEngine.last gives null; otherwise
     * returns argument number index of that call, so index 0 is the first argument.
     */
    private static Object lastArg(String name, int index)
    {
        NativeEngine.Call call = NativeEngine.last(name);
        assertNotNull(name + " was not called", call);
        return call.arg(index);
    }

    /**
     * Matches the whole message exactly, not a substring, with any tag or level; it returns false
     * when no log item matches.
     */
    private static boolean logged(String message)
    {
        for (ShadowLog.LogItem item : ShadowLog.getLogs())
        {
            if (item.msg.equals(message))
            {
                return true;
            }
        }
        return false;
    }

    /**
     * A seek position of 12 is saved before the activity starts, so the later check for 0 shows
     * that starting the activity resets it.
     */
    @Test
    public void startHandsNativeItsManagerAndParametersAndCloseRunsTheEndHooks() throws Exception
    {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("Media_state_preferences", Context.MODE_PRIVATE).edit().putInt("seekposition", 12).commit();
        // The system's proxy, whose address the selector has already resolved.
        ProxySelector system = ProxySelector.getDefault();
        ProxySelector.setDefault(ProxySelector.of(new InetSocketAddress(InetAddress.getByAddress("proxy.example", new byte[] {10, 0, 0, 8}), 3128)));
        ActivityController<ProjectActivity> controller;
        try
        {
            controller = Robolectric.buildActivity(ProjectActivity.class).setup();
            assertEquals("proxy.example", System.getProperty("https.proxyHost"));
            assertEquals("3128", System.getProperty("http.proxyPort"));
        }
        finally
        {
            // Restoring the selector and clearing all four proxy properties in finally keeps them
            // from leaking into later tests, even when an assertion above fails.
            ProxySelector.setDefault(system);
            for (String property : new String[] {"https.proxyHost", "https.proxyPort", "http.proxyHost", "http.proxyPort"})
            {
                System.clearProperty(property);
            }
        }
        ProjectActivity activity = controller.get();

        // assertSame checks identity: the manager passed to nativeInitialize must be the
        // activity's own field, not an equal copy.
        assertSame(activity.androidManager, lastArg("AndroidManager.nativeInitialize", 0));
        ApplicationParameters parameters = (ApplicationParameters) lastArg("VR360Activity.nativeInitializeSingletons", 0);
        assertSame(activity.applicationParameters, parameters);
        assertEquals("com.pelsavia.vr360", parameters.packageName);
        assertEquals("vr360", parameters.applicationName);
        assertEquals("en_US", parameters.fullLocale);
        assertTrue(parameters.deviceIdentifiant.contains("Device: "));
        // The path is passed as the assertion message so a failure shows the value that did not
        // end with the expected folder.
        assertTrue(parameters.downloadPath, parameters.downloadPath.endsWith("fnps/downloaded/Oculus/cds_portal/"));
        assertEquals(0, context.getSharedPreferences("Media_state_preferences", Context.MODE_PRIVATE).getInt("seekposition", 0));
        assertTrue(logged("SustainedPerformanceMode: ON"));

        // Tearing the activity down must log both lifecycle messages and kill the current process,
        // which ShadowProcess records instead of ending the JVM.
        controller.pause().stop().destroy();
        assertTrue(logged("onStop"));
        assertTrue(logged("onDestroy"));
        assertTrue(ShadowProcess.wasKilled(android.os.Process.myPid()));
    }

    @Test
    public void ringingAfterIdleReportsAnIncomingCallAndIdleReportsItOver()
    {
        Robolectric.buildActivity(ProjectActivity.class).setup();
        Context context = RuntimeEnvironment.getApplication();

        // A phone that goes off hook does not report a call, so the first broadcast must leave
        // nativeIncomingCall unused.
        Intent offHook = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK);
        context.sendBroadcast(offHook);
        // The receiver runs only when the main looper is idled, so each broadcast is followed by
        // idleMainLooper before asserting.
        ShadowLooper.idleMainLooper();
        assertTrue(NativeEngine.calls("VR360Activity.nativeIncomingCall").isEmpty());

        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        ShadowLooper.idleMainLooper();
        // Going back to idle reports false as the first argument, that is, the call is over.
        assertEquals(Arrays.asList(false), NativeEngine.args("VR360Activity.nativeIncomingCall", 0));
        // Clearing here leaves only the ringing report in the next args list, so it must equal
        // exactly [true].
        NativeEngine.clear();

        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        ShadowLooper.idleMainLooper();
        assertEquals(Arrays.asList(true), NativeEngine.args("VR360Activity.nativeIncomingCall", 0));
    }

    @Test
    public void audioFocusIsRequestedOnStartAndReleasedOnStopBelowSdk26()
    {
        // SDK 25 takes the pre-26 audio focus path, where the activity passes itself as the
        // listener, which ShadowAudioManager keeps as the last request's listener.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ProjectActivity activity = controller.get();
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        assertSame(activity, shadowOf(audioManager).getLastAudioFocusRequest().listener);
        assertTrue(activity.hasAudioFocus);

        // A transient loss is only checked for its log line; the focus flag is not asserted
        // afterwards.
        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(logged("onAudioFocusChangedListener: AUDIOFOCUS_LOSS_TRANSIENT"));

        // Volume 5 lowered once by adjust_volume must give 4, so one call moves the music stream
        // by one step.
        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.adjust_volume(AudioManager.ADJUST_LOWER);
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        // Stopping must abandon focus with the same listener and clear hasAudioFocus.
        controller.pause().stop();
        assertSame(activity, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        assertFalse(activity.hasAudioFocus);
    }

    private static FnPDownloadManagerWrapper engineDownloads(ProjectActivity activity)
    {
        // Each call creates a new wrapper for the "cds_portal" batch, with a 4-byte direct buffer,
        // a movies folder under the activity's files dir and "VR360" as the notification title.
        return FnPDownloadManagerWrapper.create(ByteBuffer.allocateDirect(4), "cds_portal", activity, activity.getFilesDir() + "/movies", "VR360");
    }

    @Test
    public void completedDownloadNotificationShowsOnceTheWholeBatchIsDoneAndStays() throws Exception
    {
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        engineDownloads(activity).startDownload(new String[] {"https://cdn.example/v1/intro.mp4", "https://cdn.example/v1/cds_portal.mp4"}, false);
        // The wrapper saves each started download's id in a preferences file named after the
        // batch, under keys ending in the URL's index; -1 would mean no id was saved.
        SharedPreferences batch = activity.getSharedPreferences(FnPDownloadManager.DOWNLOAD_STATE_SHARED_PREFS + "_cds_portal", Context.MODE_PRIVATE);
        long[] ids = {batch.getLong("cds_portal_downloadid_0", -1), batch.getLong("cds_portal_downloadid_1", -1)};
        ShadowDownloadManager system = shadowOf((DownloadManager) activity.getSystemService(Context.DOWNLOAD_SERVICE));
        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);

        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(system.getRequest(ids[0]))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ids[0]));
        ShadowLooper.idleMainLooper();
        // One of two downloads done: the test waits for the count of 1 to be logged, then checks
        // that no completion notification was asked for yet.
        DownloadTest.awaitLog("onDownloadCompleted: completedDownloads: 1");
        assertTrue(NativeEngine.calls("FnPDownloadManagerWrapper.nativeCreateNotificationForCompletedDownload").isEmpty());

        ((ShadowDownloadManager.ShadowRequest) Shadow.extract(system.getRequest(ids[1]))).setStatus(DownloadManager.STATUS_SUCCESSFUL);
        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, ids[1]));
        ShadowLooper.idleMainLooper();
        // Completion is not finished when the looper idles, so the test polls until
        // nativeOnDownloadCompleted has run once, that is, when both downloads are done.
        DownloadTest.await(() -> NativeEngine.calls("FnPDownloadManagerWrapper.nativeOnDownloadCompleted").size() == 1);
        assertEquals(1, NativeEngine.calls("FnPDownloadManagerWrapper.nativeCreateNotificationForCompletedDownload").size());

        // The engine, told so, has the activity show it; it stays when the engine next looks at
        // its downloads.
        activity.createNotificationForCompletedDownload(null);
        // A fresh wrapper for the same batch must report that nothing is downloading, and the
        // notification with id 0 must still be there after that check.
        assertFalse(engineDownloads(activity).isDownloading());
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("VR360", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The movie is downloaded", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        // Tapping the notification must open ProjectActivity, which the shadow's saved intent
        // shows.
        assertEquals(ProjectActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void localisedAssetPathPrefersLocaleThenLanguageThenThePathGiven()
    {
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();

        // Lookup order: "assets/full.txt" becomes "assets/en_US/full.txt" when that locale folder
        // has it, else "assets/en/..." for the language, else the path unchanged, as the missing
        // file shows.
        assertEquals("assets/en_US/full.txt", activity.getLocalisedAssetPath("assets/full.txt"));
        assertEquals("assets/en/language.txt", activity.getLocalisedAssetPath("assets/language.txt"));
        assertEquals("assets/missing.txt", activity.getLocalisedAssetPath("assets/missing.txt"));
    }

    /** The headset's "vr" system service. */
    public static class VrService
    {
        /**
         * Starts at 40 so the test can tell a value read from this service apart from the -1 given
         * when there is no service.
         */
        int bright = 40;

        /**
         * The activity reads and writes brightness through these two methods on whatever object
         * the context returns for "vr".
         */
        public int getVRBright()
        {
            return bright;
        }

        public void setVRBright(int bright)
        {
            this.bright = bright;
        }
    }

    @Test
    public void brightnessGoesThroughTheVrServiceOrFailsWithoutIt()
    {
        ProjectActivity plain = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        // With no "vr" service, getBrightness gives -1 and setBrightness only logs that the
        // service is missing.
        assertEquals(-1, plain.getBrightness());
        plain.setBrightness(10);
        assertTrue(logged("Unable to find VR system service"));

        // A second activity is needed because the service is set on that activity's own base
        // context.
        ProjectActivity headset = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        VrService vr = new VrService();
        ((ShadowContextImpl) Shadow.extract(headset.getBaseContext())).setSystemService("vr", vr);
        assertEquals(40, headset.getBrightness());
        headset.setBrightness(70);
        assertEquals(70, vr.bright);
    }

    @Test
    public void startExperienceOpensTheOtherAppOrGoesBack()
    {
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();

        // The other app is started for a result, with the given package and
        // com.pelsavia.ProjectActivity as class; no action is posted until it returns.
        assertTrue(activity.startExperience("com.pelsavia.other"));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName("com.pelsavia.other", "com.pelsavia.ProjectActivity"), started.getComponent());
        assertTrue(NativeEngine.calls("ActionManagerWrapper.postActions").isEmpty());

        // A returned result with code 0 and no data makes the activity post "goto:=@previous" to
        // go back.
        shadowOf(activity).receiveResult(started, 0, null);
        assertEquals("goto:=@previous", lastArg("ActionManagerWrapper.postActions", 0));

        NativeEngine.clear();
        // checkActivities(true) makes Robolectric throw ActivityNotFoundException for an intent
        // nothing resolves, so a missing app must still return true and post the same go-back
        // action at once.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(activity.startExperience("com.pelsavia.missing"));
        assertEquals("goto:=@previous", lastArg("ActionManagerWrapper.postActions", 0));
    }

    @Test
    public void publicHooksQuitFreeMemoryAndGiveNoSubtitle() throws Exception
    {
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();

        // No subtitle is given, here at 1.5, so getSubtitle returns null.
        assertNull(activity.getSubtitle(1.5));
        WeakReference<Object> garbage = garbage();
        activity.improveMemory();
        assertTrue(logged("System.gc()"));
        // improveMemory must log its gc call, and the unreachable 1 KB array must then be
        // collected, which the test polls for.
        DownloadTest.await(() -> garbage.get() == null);
        activity.gracefullyQuit();
        assertTrue(activity.isFinishing());
    }

    /**
     * Made in its own method so that no local variable in the test keeps the array reachable.
     */
    private static WeakReference<Object> garbage()
    {
        return new WeakReference<>(new byte[1024]);
    }

    @Test
    public void headsetRemovalStopsTheEngineDownloadNotification() throws Exception
    {
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        engineDownloads(activity).startDownload(new String[] {"https://cdn.example/v1/cds_portal.mp4"}, false);
        NotificationManager notifications = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        // Starting a download posts a notification at the first notification index.
        assertNotNull(shadowOf(notifications).getNotification(FnPDownloadManager.NOTIFICATION_FIRST_INDEX));

        // Removing the headset must cancel every notification at once.
        activity.on_headset_removed();
        assertEquals(0, shadowOf(notifications).size());
        // Running delayed main-looper tasks for two seconds and sleeping briefly checks that
        // nothing posts the notification again later.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        Thread.sleep(100);
        assertEquals(0, shadowOf(notifications).size());
    }

    @Test
    public void mediaStateIsKeptUntilDestroyAndRevisionGettersReadTheDownloadState() throws Exception
    {
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ProjectActivity activity = controller.get();

        // These methods are reached by reflection on VR360Activity; saving 4200 and true must read
        // back unchanged.
        ReflectionHelpers.callInstanceMethod(VR360Activity.class, activity, "setMediaStatePrefs",
                ReflectionHelpers.ClassParameter.from(int.class, 4200), ReflectionHelpers.ClassParameter.from(boolean.class, true));
        assertEquals(4200, (int) ReflectionHelpers.callInstanceMethod(VR360Activity.class, activity, "getMediaStatePrefsSeekPosition"));
        assertTrue((boolean) ReflectionHelpers.callInstanceMethod(VR360Activity.class, activity, "getMediaStatePrefsIsPlaying"));

        SharedPreferences downloadState = activity.getSharedPreferences(FnPDownloadManager.DOWNLOAD_STATE_SHARED_PREFS + "_VR360", Context.MODE_PRIVATE);
        // Revision and parameters are stored in the "_VR360" download-state file under keys
        // prefixed with "VR360_", so 7 and "lang=fr" come back from the two getters.
        downloadState.edit().putLong("VR360_downloadrevision", 7).putString("VR360_downloadparameters", "lang=fr").commit();
        assertEquals(7, activity.getDeprecatedLocalVersionRevision());
        assertEquals("lang=fr", activity.getDeprecatedLocalVersionRevisionParameters());

        controller.pause().stop().destroy();
        // Destroying the activity clears the media state, so the reads give 0 and false.
        assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(VR360Activity.class, activity, "getMediaStatePrefsSeekPosition"));
        assertFalse((boolean) ReflectionHelpers.callInstanceMethod(VR360Activity.class, activity, "getMediaStatePrefsIsPlaying"));
    }
}
