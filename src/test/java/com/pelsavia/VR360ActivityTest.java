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
import android.net.Uri;
import android.os.Build;
import android.telephony.TelephonyManager;

import com.pelsavia.FnPS.AndroidManager;
import com.pelsavia.FnPS.FnPDownloadManager;

import host.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.util.ReflectionHelpers;


@RunWith(RobolectricTestRunner.class)
public class VR360ActivityTest
{
    @Before
    public void setUp()
    {
        NativeEngine.clear();
    }

    private static Object lastArg(String name, int index)
    {
        NativeEngine.Call call = NativeEngine.last(name);
        assertNotNull(name + " was not called", call);
        return call.arg(index);
    }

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

    @Test
    public void startHandsNativeItsManagerAndParametersAndCloseRunsTheEndHooks()
    {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("Media_state_preferences", Context.MODE_PRIVATE).edit().putInt("seekposition", 12).commit();

        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ProjectActivity activity = controller.get();

        assertSame(activity.androidManager, lastArg("AndroidManager.nativeInitialize", 0));
        ApplicationParameters parameters = (ApplicationParameters) lastArg("VR360Activity.nativeInitializeSingletons", 0);
        assertSame(activity.applicationParameters, parameters);
        assertEquals("com.pelsavia.vr360", parameters.packageName);
        assertEquals("vr360", parameters.applicationName);
        assertEquals("en_US", parameters.fullLocale);
        assertTrue(parameters.deviceIdentifiant.contains("Device: "));
        assertTrue(parameters.downloadPath, parameters.downloadPath.endsWith("fnps/downloaded/Oculus/cds_portal/"));
        assertEquals(0, context.getSharedPreferences("Media_state_preferences", Context.MODE_PRIVATE).getInt("seekposition", 0));
        assertTrue(logged("SustainedPerformanceMode: ON"));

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

        Intent offHook = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_OFFHOOK);
        context.sendBroadcast(offHook);
        ShadowLooper.idleMainLooper();
        assertTrue(NativeEngine.calls("VR360Activity.nativeIncomingCall").isEmpty());

        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE));
        ShadowLooper.idleMainLooper();
        assertEquals(false, lastArg("VR360Activity.nativeIncomingCall", 0));
        NativeEngine.clear();

        context.sendBroadcast(new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED).putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_RINGING));
        ShadowLooper.idleMainLooper();
        assertEquals(true, NativeEngine.calls("VR360Activity.nativeIncomingCall").get(0).arg(0));
    }

    @Test
    public void audioFocusIsRequestedOnStartAndReleasedOnStopBelowSdk26()
    {
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 25);
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ProjectActivity activity = controller.get();
        AudioManager audioManager = (AudioManager) activity.getSystemService(Context.AUDIO_SERVICE);

        assertSame(activity, shadowOf(audioManager).getLastAudioFocusRequest().listener);
        assertTrue(activity.hasAudioFocus);

        activity.onAudioFocusChange(AudioManager.AUDIOFOCUS_LOSS_TRANSIENT);
        assertTrue(logged("onAudioFocusChangedListener: AUDIOFOCUS_LOSS_TRANSIENT"));

        audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, 5, 0);
        activity.adjust_volume(AudioManager.ADJUST_LOWER);
        assertEquals(4, audioManager.getStreamVolume(AudioManager.STREAM_MUSIC));

        controller.pause().stop();
        assertSame(activity, shadowOf(audioManager).getLastAbandonedAudioFocusListener());
        assertFalse(activity.hasAudioFocus);
    }

    @Test
    public void completedDownloadNotificationUsesTheAppStrings()
    {
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        FnPDownloadManager downloads = ReflectionHelpers.getField(activity, "downloadManager");
        downloads.startDownload(new Uri[] {Uri.parse("https://cdn.example/v1/cds_portal.mp4")}, 1, "", false);
        long id = activity.getSharedPreferences(FnPDownloadManager.DOWNLOAD_STATE_SHARED_PREFS + "_VR360", Context.MODE_PRIVATE).getLong("VR360_downloadid_0", -1);

        activity.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        ShadowLooper.idleMainLooper();

        NotificationManager manager = (NotificationManager) activity.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(manager).getNotification(0);
        assertEquals("VR360", notification.extras.getCharSequence(Notification.EXTRA_TITLE).toString());
        assertEquals("The movie is downloaded", notification.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
        assertEquals(ProjectActivity.class.getName(), shadowOf(notification.contentIntent).getSavedIntent().getComponent().getClassName());
    }

    @Test
    public void localisedAssetPathPrefersLocaleThenLanguageThenThePathGiven()
    {
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();

        assertEquals("assets/en_US/full.txt", activity.getLocalisedAssetPath("assets/full.txt"));
        assertEquals("assets/en/language.txt", activity.getLocalisedAssetPath("assets/language.txt"));
        assertEquals("assets/missing.txt", activity.getLocalisedAssetPath("assets/missing.txt"));
    }

    /** A headset whose system offers the "vr" service. */
    public static class HeadsetActivity extends ProjectActivity
    {
        public static class VrService
        {
            int bright = 40;

            public int getVRBright()
            {
                return bright;
            }

            public void setVRBright(int bright)
            {
                this.bright = bright;
            }
        }

        final VrService vr = new VrService();
        ApplicationParameters updated;

        @Override
        public Object getSystemService(String name)
        {
            return "vr".equals(name) ? vr : super.getSystemService(name);
        }

        @Override
        public void updateApplicationParameters(ApplicationParameters appParams)
        {
            updated = appParams;
        }
    }

    @Test
    public void brightnessGoesThroughTheVrServiceOrFailsWithoutIt()
    {
        HeadsetActivity headset = Robolectric.buildActivity(HeadsetActivity.class).setup().get();
        assertEquals(40, headset.getBrightness());
        headset.setBrightness(70);
        assertEquals(70, headset.vr.bright);
        assertSame(headset.applicationParameters, headset.updated);
        assertTrue(headset.updated.downloadPath.endsWith("fnps/downloaded/Oculus/cds_portal/"));

        ProjectActivity plain = Robolectric.buildActivity(ProjectActivity.class).setup().get();
        assertEquals(-1, plain.getBrightness());
        plain.setBrightness(10);
        assertTrue(logged("Unable to find VR system service"));
    }

    @Test
    public void startExperienceOpensTheOtherAppOrGoesBack()
    {
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();

        assertTrue(activity.startExperience("com.pelsavia.other"));
        Intent started = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(new ComponentName("com.pelsavia.other", "com.pelsavia.ProjectActivity"), started.getComponent());
        assertTrue(NativeEngine.calls("ActionManagerWrapper.postActions").isEmpty());

        shadowOf(activity).receiveResult(started, 0, null);
        assertEquals("goto:=@previous", lastArg("ActionManagerWrapper.postActions", 0));

        NativeEngine.clear();
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        assertTrue(activity.startExperience("com.pelsavia.missing"));
        assertEquals("goto:=@previous", lastArg("ActionManagerWrapper.postActions", 0));
    }

    @Test
    public void publicHooksQuitFreeMemoryAndGiveNoSubtitle()
    {
        ProjectActivity activity = Robolectric.buildActivity(ProjectActivity.class).setup().get();

        assertNull(activity.getSubtitle(1.5));
        activity.improveMemory();
        assertTrue(logged("System.gc()"));
        activity.gracefullyQuit();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void mediaStateIsKeptUntilDestroyAndRevisionGettersReadTheDownloadState() throws Exception
    {
        ActivityController<ProjectActivity> controller = Robolectric.buildActivity(ProjectActivity.class).setup();
        ProjectActivity activity = controller.get();

        ReflectionHelpers.callInstanceMethod(VR360Activity.class, activity, "setMediaStatePrefs",
                ReflectionHelpers.ClassParameter.from(int.class, 4200), ReflectionHelpers.ClassParameter.from(boolean.class, true));
        assertEquals(4200, (int) ReflectionHelpers.callInstanceMethod(VR360Activity.class, activity, "getMediaStatePrefsSeekPosition"));
        assertTrue((boolean) ReflectionHelpers.callInstanceMethod(VR360Activity.class, activity, "getMediaStatePrefsIsPlaying"));

        SharedPreferences downloadState = activity.getSharedPreferences(FnPDownloadManager.DOWNLOAD_STATE_SHARED_PREFS + "_VR360", Context.MODE_PRIVATE);
        downloadState.edit().putLong("VR360_downloadrevision", 7).putString("VR360_downloadparameters", "lang=fr").commit();
        assertEquals(7, activity.getDeprecatedLocalVersionRevision());
        assertEquals("lang=fr", activity.getDeprecatedLocalVersionRevisionParameters());

        controller.pause().stop().destroy();
        assertEquals(0, (int) ReflectionHelpers.callInstanceMethod(VR360Activity.class, activity, "getMediaStatePrefsSeekPosition"));
        assertFalse((boolean) ReflectionHelpers.callInstanceMethod(VR360Activity.class, activity, "getMediaStatePrefsIsPlaying"));
    }
}
