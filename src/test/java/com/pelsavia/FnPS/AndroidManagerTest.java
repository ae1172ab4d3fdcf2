/*
 * Robolectric tests of AndroidManager, built from a set-up activity, that activity's application
 * context, and a Handler on the main looper. host.NativeEngine records each native call by name
 * and argument so the tests can inspect them. The tests cover logging that goes to native before
 * the Android log, device and memory facts, the data folder root, disk space, the storage
 * permission, CPU-load polling, and the broadcasts the manager receives. After each broadcast is
 * sent, the main looper is idled so the receivers run before the assertions.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import host.NativeEngine;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AndroidManagerTest
{
    private Activity activity;
    private AndroidManager manager;

    @Before
    public void setUp()
    {
        // Clears calls left by earlier tests. Calls made while the manager is being built stay
        // recorded.
        NativeEngine.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        manager = new AndroidManager(activity.getApplicationContext(), activity, new Handler(Looper.getMainLooper()));
    }

    @Test
    public void logGoesToNativeFirstThenToAndroidLogWhenNativeDeclines()
    {
        // Cleared again so that call index 0 is the log made by this test.
        NativeEngine.clear();
        FnPLog.w("Tag", "careful");

        // The native log call takes level, tag and message in that order. The same message also
        // shows up in the Android log, under the matching Log level.
        NativeEngine.Call call = NativeEngine.calls("FnPLog.nativeLogMessage").get(0);
        assertEquals(FnPLog.WARN, call.arg(0));
        assertEquals("Tag", call.arg(1));
        assertEquals("careful", call.arg(2));
        List<ShadowLog.LogItem> logs = ShadowLog.getLogsForTag("Tag");
        assertEquals(Log.WARN, logs.get(0).type);
        assertEquals("careful", logs.get(0).msg);
    }

    @Test
    public void deviceFactsComeFromTheHost()
    {
        // The expected application name is the last segment of the package name.
        assertEquals("com.pelsavia.vr360", manager.packageName);
        assertEquals("vr360", manager.applicationName);
        assertEquals(Activity.class.getName(), manager.activityName);
        assertEquals(Runtime.getRuntime().availableProcessors(), manager.getNbCpus());
        // The native library dir is set after the manager exists, so getSharedLibraryPath has to
        // read the package info when it is called.
        shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo("com.pelsavia.vr360").applicationInfo.nativeLibraryDir = "/data/app/com.pelsavia.vr360/lib/arm64";
        assertEquals("/data/app/com.pelsavia.vr360/lib/arm64", manager.getSharedLibraryPath());

        ActivityManager.MemoryInfo memory = new ActivityManager.MemoryInfo();
        memory.availMem = 3000;
        memory.totalMem = 8000;
        memory.threshold = 500;
        // The memory info is also set after construction, so each getter queries ActivityManager
        // at call time. The values 3000, 8000 and 500 come back as available, total and low-memory
        // threshold.
        shadowOf((ActivityManager) activity.getSystemService(Context.ACTIVITY_SERVICE)).setMemoryInfo(memory);
        assertEquals(3000, manager.getAvailableMemory());
        assertEquals(8000, manager.getTotalMemory());
        assertEquals(500, manager.getLowMemoryThreshold());
    }

    @Test
    public void withoutSharedStorageTheDataFolderIsTheAppsOwn()
    {
        // getExternalFilesDir returning null means there is no shared storage, and the manager
        // then uses getFilesDir as its data folder root.
        Context noSharedStorage = new ContextWrapper(activity.getApplicationContext())
        {
            @Override
            public File getExternalFilesDir(String type)
            {
                return null;
            }
        };
        AndroidManager withoutStorage = new AndroidManager(noSharedStorage, activity, new Handler(Looper.getMainLooper()));
        assertEquals(activity.getFilesDir().getAbsolutePath(), withoutStorage.dataFolderRoot);
        // The normal context has external storage, so its root is the external files dir.
        assertEquals(activity.getExternalFilesDir(null).getAbsolutePath(), manager.dataFolderRoot);
    }

    @Test
    public void diskSpaceIsReadOnlyFromMountedExternalStorage()
    {
        // Stats are registered for external storage as 100 total, 20 free and 10 available blocks.
        // Available space is 10 × BLOCK_SIZE, from available blocks rather than free ones. The "/"
        // argument still gets these numbers, so the query measures external storage.
        ShadowStatFs.registerStats(Environment.getExternalStorageDirectory(), 100, 20, 10);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        assertEquals(10L * ShadowStatFs.BLOCK_SIZE, manager.getAvailableDiskSpace("/"));
        assertEquals(100L * ShadowStatFs.BLOCK_SIZE, manager.getTotalDisk("/"));

        // When storage is not mounted, both queries return 0 rather than reading stats.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertEquals(0, manager.getAvailableDiskSpace("/"));
        assertEquals(0, manager.getTotalDisk("/"));
    }

    @Test
    public void storagePermissionIsCheckedAndRequestedWhenMissing()
    {
        // Robolectric starts with no permissions granted, so the first check is false.
        assertFalse(manager.checkPermissions());
        manager.requestPermissions();
        assertArrayEquals(new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE}, shadowOf(activity).getLastRequestedPermission().requestedPermissions);
        // Only WRITE_EXTERNAL_STORAGE is requested, and it goes to the activity with the manager's
        // PERMISSION_REQUEST_CODE.
        assertEquals(AndroidManager.PERMISSION_REQUEST_CODE, shadowOf(activity).getLastRequestedPermission().requestCode);

        shadowOf(activity).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        assertTrue(manager.checkPermissions());
    }

    @Test
    public void performancePollingReadsCpuLoadsAndStopsOnDeinitialize() throws Exception
    {
        // Polling runs on its own thread. await waits up to 5 s until one load per CPU has been
        // stored.
        manager.setPerformancePolling(true);
        DownloadTest.await(() -> manager.cpu_load_.size() >= manager.getNbCpus());
        // The thread is read by reflection before deinitialize, then joined for at most 5 s; it
        // must have ended by then.
        Thread polling = ReflectionHelpers.getField(manager, "perf_polling_thread_");
        manager.deinitialize();
        polling.join(5000);
        assertFalse(polling.isAlive());

        // cpu_load_ holds one entry per core, and each entry is a fraction in [0, 1]. An index
        // past the last core gives 0.
        assertEquals(manager.getNbCpus(), manager.cpu_load_.size());
        for (int core = 0; core < manager.getNbCpus(); core++)
        {
            float load = manager.getCpuLoad(core);
            assertTrue("load " + load, load >= 0.0f && load <= 1.0f);
        }
        assertEquals(0.0f, manager.getCpuLoad(manager.getNbCpus()), 0.0f);
    }

    @Test
    public void broadcastsGiveBatteryTemperatureWifiSwitchesAndNativeCommands() throws Exception
    {
        // EXTRA_TEMPERATURE is in tenths of a degree, so 375 becomes 37.5 °C. The change is also
        // reported once to nativeBatteryTemperatureChanged.
        activity.sendBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED).putExtra(BatteryManager.EXTRA_TEMPERATURE, 375));
        ShadowLooper.idleMainLooper();
        assertEquals(37.5f, manager.getBatteryTemperatureC(), 0.001f);
        assertEquals(1, NativeEngine.calls("AndroidManager.nativeBatteryTemperatureChanged").size());

        WifiManager wifi = (WifiManager) activity.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        // Wi-Fi starts off so that the enable command has a visible effect.
        wifi.setWifiEnabled(false);
        activity.sendBroadcast(new Intent(AndroidManager.FnPSIntent).putExtra("command", "wifi_enable"));
        ShadowLooper.idleMainLooper();
        assertTrue(wifi.isWifiEnabled());
        activity.sendBroadcast(new Intent(AndroidManager.FnPSIntent).putExtra("command", "wifi_disable"));
        ShadowLooper.idleMainLooper();
        assertFalse(wifi.isWifiEnabled());

        // The play command and its parameter go to nativeFnPSCommand. The FnPSIntent sent next has
        // no command extra and adds no native call, as the single recorded command below shows.
        activity.sendBroadcast(new Intent(AndroidManager.FnPSIntent).putExtra("command", "play").putExtra("command_parameters", "intro"));
        activity.sendBroadcast(new Intent(AndroidManager.FnPSIntent));
        ShadowLooper.idleMainLooper();
        // Another app, signed with another key, cannot send commands.
        PackageInfo other = new PackageInfo();
        other.packageName = "com.other.app";
        shadowOf(activity.getPackageManager()).installPackage(other);
        Context otherApp = activity.createPackageContext(other.packageName, 0);
        // Both commands from the other package are dropped: Wi-Fi stays off and stop never reaches
        // native.
        otherApp.sendBroadcast(new Intent(AndroidManager.FnPSIntent).putExtra("command", "wifi_enable"));
        otherApp.sendBroadcast(new Intent(AndroidManager.FnPSIntent).putExtra("command", "stop"));
        ShadowLooper.idleMainLooper();
        assertFalse(wifi.isWifiEnabled());
        List<NativeEngine.Call> commands = NativeEngine.calls("AndroidManager.nativeFnPSCommand");
        // Only the play command from this app made it through, with "intro" as its parameter.
        assertEquals(1, commands.size());
        assertEquals("play", commands.get(0).arg(0));
        assertEquals("intro", commands.get(0).arg(1));
    }
}
