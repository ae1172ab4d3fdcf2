/*
 * Gathers package, device, locale, audio and storage details into public fields when it is
 * constructed. It also registers a receiver for battery changes and for command intents. While
 * polling is on, a background thread samples per-core CPU load from /proc/stat and thermal-zone
 * temperatures once a second into a list and a map. Those structures are shared with the getters
 * through two read-write locks. Battery temperature and commands reach native code through static
 * native methods. deinitialize must come after the constructor, because it stops polling and
 * unregisters the receiver the constructor registered.
 */
package com.pelsavia.FnPS;

import android.Manifest;
import android.app.Activity;
import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.net.wifi.WifiManager;
import android.os.BatteryManager;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.StatFs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Locale;
import java.util.Map;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class AndroidManager
{

    /**
     * The path argument is ignored: it always measures the shared external storage directory, and
     * returns 0 bytes when that storage is not mounted.
     */
    public long getAvailableDiskSpace(String path)
    {
        if (externalMemoryAvailable()) {
            File dataFolder = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(dataFolder.getPath());
            return stat.getAvailableBytes();
        }
        else
            return 0;
    }


    /**
     * The path argument is ignored here too, and an unmounted external storage yields 0.
     */
    public long getTotalDisk(String path)
    {
        if (externalMemoryAvailable()) {
            File dataFolder = Environment.getExternalStorageDirectory();
            StatFs stat = new StatFs(dataFolder.getPath());
            // these methods are "deprecated" and the suggested new methods
            // "Value is not calculated for less than API 19." ~.~
            long blockSize = stat.getBlockSize();
            long totalBlocks = stat.getBlockCount();
            // Total size is block size times block count, for example 4096-byte blocks times
            // 1,000,000 blocks gives 4,096,000,000 bytes.
            return blockSize * totalBlocks;   // in bytes
        }
        else
            return 0;
    }

    /**
     * Each memory getter fills a fresh MemoryInfo snapshot from the system, so the values are in
     * bytes and may differ between calls; context must already be set by the constructor.
     */
    public long getAvailableMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.availMem;
    }

    public long getTotalMemory() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.totalMem;
    }

    /**
     * The threshold is the available-memory level below which the system treats memory as low, so
     * callers can compare it with getAvailableMemory.
     */
    public long getLowMemoryThreshold() {
        ActivityManager.MemoryInfo mi = new ActivityManager.MemoryInfo();
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        activityManager.getMemoryInfo(mi);
        return mi.threshold;
    }

    /**
     * On any failure the exception is only logged, and the empty string is returned instead of a
     * directory path.
     */
    public String getSharedLibraryPath()
    {
        String retval = "";

        try {
            PackageManager pm = context.getPackageManager();
            ApplicationInfo appInfo = pm.getApplicationInfo(packageName, 0);
            retval = appInfo.nativeLibraryDir;
        } catch (Exception e) {
            FnPLog.v("AndroidManager", "getSharedLibraryPath() Exception: " + e.getMessage());
        }

        return retval;
    }

    /**
     * The processor count is read fresh on each call, and updateCpuLoad calls this on every loop
     * iteration, so the number of sampled cores follows the runtime's current report.
     */
    public int getNbCpus() { return Runtime.getRuntime().availableProcessors(); }

    /**
     * Only WRITE_EXTERNAL_STORAGE is checked, for this process's own pid and uid.
     */
    public boolean checkPermissions()
    {
        int res = activity.checkPermission(Manifest.permission.WRITE_EXTERNAL_STORAGE, android.os.Process.myPid(), android.os.Process.myUid());
        if (res != PackageManager.PERMISSION_GRANTED) {
            return false;
        }

        return true;
    }

    /**
     * Before API level M, permissions are granted at install time, so there is nothing to request;
     * otherwise the user's answer is delivered to the activity with PERMISSION_REQUEST_CODE.
     */
    public void requestPermissions()
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.M)
        {
            // We are running on an old android version
            return;
        }

        if (!checkPermissions()) {
            String [] permissions = new String [] {
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
            activity.requestPermissions(
                    permissions,
                    PERMISSION_REQUEST_CODE);
        }
    }


    private Context context = null;
    private Activity activity = null;
    private Handler handler = null;
    /**
     * These identity fields keep their empty or -1 defaults until the constructor fills them, and
     * the version fields stay at the defaults if the package lookup fails.
     */
    public String packageName = "";
    public String applicationName = "";
    public String applicationVersionName = "";
    public int applicationVersion = -1;
    public String activityName = "";
    public String apkLocation = "";

    /**
     * Custom intent action that the receiver is registered for and that onReceive compares against
     * to pick the command branch.
     */
    static public String FnPSIntent = "FnPS";

    public String deviceManufacturer = "";
    public String deviceBrand = "";
    public String deviceProduct = "";
    public int deviceSdk = 0;
    public String deviceId = "";
    public String deviceModel = "";
    public String deviceHardware = "";
    public String deviceBoard = "";
    public String deviceCpu_abi = "";
    public String deviceDevice = "";
    public String deviceHost = "";
    public String deviceType = "";
    public String deviceOSVersion ="";
    public boolean isInternal = false;

    /**
     * Each audio value is 0 when the platform property is missing or not numeric.
     */
    public int audioOutputFramesPerBuffer = 0;
    public int audioOutputSampleRate = 0;
    public int audioOutputLatency = 0;

    public String fullLocale = "";
    public String countryOnly = "";
    public String langOnly = "";

    public AssetManager assetManager = null;
    public String dataFolderRoot = null;

    public static final int PERMISSION_REQUEST_CODE = 1;

    /**
     * Written by the receiver on each battery broadcast, in degrees Celsius.
     */
    public float batteryTemperature_C = 0.0f;
    public float getBatteryTemperatureC() {
        return batteryTemperature_C;
    }

    /**
     * Keyed by the zone's type name, so two zones with the same type share one entry; entries are
     * added or overwritten by the polling thread under temperature_lock_, never removed.
     */
    public Map<String, Float> temperatures_ = new HashMap<>();
    /**
     * Load per core as a 0..1 fraction, indexed by core number and written under cpu_lock_.
     */
    public ArrayList<Float> cpu_load_ = new ArrayList<>();
    private float last_avg_cpu_load_ = 0.0f;
    /**
     * The previous cumulative counters from /proc/stat, kept so each sample measures only the work
     * done since the last one.
     */
    private long last_cpu_work_ = 0;
    private long last_cpu_total_ = 0;
    private ArrayList<Long> last_cpu_works_ = new ArrayList<>();
    private ArrayList<Long> last_cpu_totals_ = new ArrayList<>();
    public float gpu_load_ = 0.0f;

    /**
     * Volatile so the polling thread sees a stop request made from another thread.
     */
    protected volatile boolean is_perf_polling_ = false;
    private Thread perf_polling_thread_;
    private ReentrantReadWriteLock cpu_lock_ = new ReentrantReadWriteLock();
    private ReentrantReadWriteLock temperature_lock_ = new ReentrantReadWriteLock();

    /**
     * A core at or beyond the number sampled so far reads as 0.
     */
    public float getCpuLoad(int core) {
        float retval = 0.0f;
        if (core < cpu_load_.size()) {
            cpu_lock_.readLock().lock();
            retval = cpu_load_.get(core);
            cpu_lock_.readLock().unlock();
        }
        return retval;
    }

    public float getGpuLoad() {
        return gpu_load_;
    }

    /**
     * Counts distinct zone names seen so far, which can be fewer than the number of thermal zone
     * directories.
     */
    public int getNbTemperatureZones() {
        return temperatures_.size();
    }

    public float getTemperatureZoneValue(String zone) {
        float retval = 0.0f;
        temperature_lock_.readLock().lock();
        if (temperatures_.containsKey(zone)) {
            retval = temperatures_.get(zone);
        }
        temperature_lock_.readLock().unlock();
        return retval;
    }

    /**
     * Keys are copied under the read lock so the array length and contents come from one state;
     * their order follows the HashMap, not zone numbers.
     */
    public String[] getTemperatureZones() {
        temperature_lock_.readLock().lock();
        String[] retval = new String[temperatures_.size()];
        Iterator<String> it = temperatures_.keySet().iterator();
        int i = 0;
        while(it.hasNext()) {
            retval[i++] = it.next();
        }
        temperature_lock_.readLock().unlock();
        return retval;
    }

    /**
     * Field initializers, including receiver declared further down, run before this body, so the
     * receiver is non-null when it is registered below.
     */
    public AndroidManager(Context context, Activity activity, Handler handler)
    {
        this.context = context;
        this.activity = activity;
        this.handler = handler;

        // package name
        this.packageName = this.context.getPackageName();

        // application name, version
        try {
            // applicationName drops everything up to the last dot, for example "com.pelsavia.FnPS"
            // becomes "FnPS".
            PackageInfo packageInfo = this.context.getPackageManager().getPackageInfo(
                    this.packageName, 0);

            // get package name w/o dot
            this.applicationName = packageInfo.packageName.replaceAll(".*\\.", "");
            this.applicationVersionName = packageInfo.versionName;
            this.applicationVersion = packageInfo.versionCode;
            this.apkLocation = this.context.getPackageManager().getApplicationInfo(this.packageName, 0).sourceDir;
        } catch (PackageManager.NameNotFoundException e) {
            this.applicationName = "NameNotFound";
        }

        // activity name
        this.activityName = activity.getClass().getName();

        // Device build details
        deviceManufacturer = Build.MANUFACTURER;
        deviceBrand = Build.BRAND;
        deviceProduct = Build.PRODUCT;
        deviceSdk = Build.VERSION.SDK_INT;
        deviceId = Build.ID;
        deviceModel = Build.MODEL;
        deviceHardware = Build.HARDWARE;
        deviceBoard = Build.BOARD;
        deviceCpu_abi = Build.CPU_ABI;
        deviceDevice = Build.DEVICE;
        deviceHost = Build.HOST;
        deviceType = Devices.getDeviceName();
        deviceOSVersion = Build.VERSION.RELEASE;

        Locale locale = this.context.getResources().getConfiguration().locale;
        // For example, English in the United States gives "en_US".
        fullLocale = locale.getLanguage() + "_" + locale.getCountry();
        countryOnly = locale.getCountry();
        langOnly = locale.getLanguage();

        // Get some multimedia estimated latencies
        AudioManager am = (AudioManager) this.context.getSystemService(Context.AUDIO_SERVICE);
        // PROPERTY_OUTPUT_FRAMES_PER_BUFFER: Optimum frames per buffer for OpenSL ES output.
        // PROPERTY_OUTPUT_SAMPLE_RATE: Optimum sample rate for OpenSL ES output.
        try {
            // getProperty may return null, and Integer.parseInt(null) throws
            // NumberFormatException, which is caught as well.
            audioOutputFramesPerBuffer = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
        } catch (NumberFormatException e) {
            audioOutputFramesPerBuffer = 0;
        }
        try {
            audioOutputSampleRate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
        } catch (NumberFormatException e) {
            audioOutputSampleRate = 0;
        }
        audioOutputLatency = 0;
        // Fetch estimated audioOutputLatency from hidden method, if available
        try {
            // The latency method is looked up by reflection, and any failure, including its
            // absence, leaves the latency at 0.
            Method method = am.getClass().getMethod("getOutputLatency", int.class);
            audioOutputLatency = (Integer) method.invoke(am, AudioManager.STREAM_MUSIC);
        } catch (Exception e) {
            // Ignore, as it is not available in all API levels
            audioOutputLatency = 0;
        }

        assetManager = this.context.getResources().getAssets();
        // Without shared storage there is no external files folder, and the app's own one is used.
        File dataFolder = this.context.getExternalFilesDir(null);
        dataFolderRoot = (dataFolder != null ? dataFolder : this.context.getFilesDir()).getAbsolutePath();

        // More broadcast received capabilities
        IntentFilter filter = new IntentFilter();
        // Battery broadcasts are sticky, so registering for them delivers the current battery
        // state right away.
        filter.addAction(Intent.ACTION_BATTERY_CHANGED);
        filter.addAction(FnPSIntent);
        // Only senders holding the app's signature permission (this app, or one signed with its
        // key) reach the receiver; the system's battery broadcasts pass any permission check.
        this.context.registerReceiver(this.receiver, filter, this.packageName + ".permission.FnPS", null);

        // List available codecs
        FnPLog.d("AndroidManager", "Multimedia decoders:");
        MediaCodecInfo codecInfo;
        // The codec loop only logs the MIME types of each decoder and skips encoders; it stores
        // nothing.
        for (int codeCountIdx = 0, codeCount = MediaCodecList.getCodecCount(); codeCountIdx < codeCount; codeCountIdx++) {
            codecInfo = MediaCodecList.getCodecInfoAt(codeCountIdx);
            if (codecInfo.isEncoder()) {
                continue;
            }
            String[] types = codecInfo.getSupportedTypes();
            for (int typeIdx = 0, typeCnt = types.length; typeIdx < typeCnt; typeIdx++) {
                FnPLog.d("AndroidManager", "\tmime: " + types[typeIdx] +
                        " decoder: " + codecInfo.getName());
            }
        }

        System.gc();
    }

    /**
     * A thread is started only on a false-to-true change, so enabling twice starts one loop;
     * disabling lets the loop exit after its current one-second sleep.
     */
    public void setPerformancePolling(boolean set) {
        boolean previous_state = is_perf_polling_;
        is_perf_polling_ = set;
        if (is_perf_polling_ &&
                !previous_state) {
            perf_polling_thread_ = new Thread(new Runnable() {
                public void run() {
                    while (is_perf_polling_) {
                        updateCpuLoad();
                        updateTemperatures();
                        try {
                            // The one-second pause sets the interval that each CPU load delta in
                            // updateCpuLoad covers.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                        }
                    }
                }
            });
            perf_polling_thread_.start();
        }
    }

    /**
     * Load is busy time (user + nice + system) divided by all time across the eight counters since
     * the previous sample. For example, if work goes from 1000 to 1300 while total goes from 5000
     * to 6000, the load is 300 / 1000 = 0.3.
     */
    public void updateCpuLoad() {
        try {
            RandomAccessFile globalFile = new RandomAccessFile("/proc/stat", "r");
            String [] globalCpuInfo;

            long work = 0, total = 0;

            // The aggregate line starts with "cpu" followed by two spaces, so splitting on runs of
            // spaces keeps the user counter at index 1.
            globalCpuInfo = globalFile.readLine().split(" +"); // split but separator can be 1 or more character

            // total = user + nice + system + idle + iowait + irq + softirq + steal
            work = Long.parseLong(globalCpuInfo[1]) + Long.parseLong(globalCpuInfo[2]) + Long.parseLong(globalCpuInfo[3]);
            total = Long.parseLong(globalCpuInfo[1]) + Long.parseLong(globalCpuInfo[2]) + Long.parseLong(globalCpuInfo[3]) + Long.parseLong(globalCpuInfo[4]) + Long.parseLong(globalCpuInfo[5]) + Long.parseLong(globalCpuInfo[6]) + Long.parseLong(globalCpuInfo[7]) + Long.parseLong(globalCpuInfo[8]);

            // Calculate
            last_avg_cpu_load_ = 0.0f;
            // If the counters have not advanced, the division is skipped and the average stays 0.
            if ((total - last_cpu_total_) != 0) {
                last_avg_cpu_load_ = (float)(work - last_cpu_work_) / (float) (total - last_cpu_total_);
            }
            last_cpu_work_ = work;
            last_cpu_total_ = total;

            // Per cpu breakdown. An offline core has no line, so a line that belongs to a later
            // core is kept for that core.
            String [] cpu_info = null;
            for (int i = 0; i < getNbCpus(); ++i) {
                float load = 0.0f;
                if (cpu_info == null) {
                    cpu_info = globalFile.readLine().split(" +");
                }
                // Trace with core 1 offline: lines read cpu0, cpu2. When i is 1, the line read is
                // "cpu2", so there is no match, core 1 gets 0, and the line is kept; when i is 2,
                // that line matches.
                if (cpu_info[0].equals("cpu" + String.valueOf(i))) {
                    work = Long.parseLong(cpu_info[1]) + Long.parseLong(cpu_info[2]) + Long.parseLong(cpu_info[3]);
                    total = Long.parseLong(cpu_info[1]) + Long.parseLong(cpu_info[2]) + Long.parseLong(cpu_info[3]) + Long.parseLong(cpu_info[4]) + Long.parseLong(cpu_info[5]) + Long.parseLong(cpu_info[6]) + Long.parseLong(cpu_info[7]) + Long.parseLong(cpu_info[8]);
                    cpu_info = null;
                    long last_work = 0, last_total = 0;
                    // On a core's first sample, the previous values are 0, so the first load is
                    // the ratio of its counters since boot.
                    if (i < last_cpu_works_.size()) {
                        last_work = last_cpu_works_.get(i);
                        last_cpu_works_.set(i, work);
                    } else {
                        last_cpu_works_.add(i, work);
                    }

                    if (i < last_cpu_totals_.size()) {
                        last_total = last_cpu_totals_.get(i);
                        last_cpu_totals_.set(i, total);
                    } else {
                        last_cpu_totals_.add(i, total);
                    }

                    long delta_work = work - last_work;
                    long delta_total = total - last_total;

                    // A counter that went backwards gives a negative delta and is logged with load
                    // 0, not a negative or above-1 value.
                    if ((delta_total > 0) &&
                        (delta_work >= 0)) {
                        load = (float) delta_work / delta_total;
                    } else {
                        load = 0.0f;
                        FnPLog.v(
                                "AndroidManager",
                                "Error calculating load for cpu " + i + " : " + delta_total + " delta_total is < 0 or " + delta_work + " delta_work is <= 0. Work " + work + ", last work " + last_work +
                                ", total " + total + ", last total " + last_total);
                    }
                }
                // Every iteration writes index i, and i counts up from 0, so add(i, …) only ever
                // appends at the current end of the list.
                cpu_lock_.writeLock().lock();
                if (i < cpu_load_.size()) {
                    cpu_load_.set(i, load);
                } else {
                    cpu_load_.add(i, load);
                }
                cpu_lock_.writeLock().unlock();
            }
            globalFile.close();
        } catch (IOException e) {
            // On a read failure, loads keep their previous values.
            e.printStackTrace();
        }
    }

    /**
     * The GPU load is only ever set to 0 here.
     */
    public void updateGpuLoad() {
        gpu_load_ = 0.0f;
    }

    /**
     * Zones thermal_zone0, thermal_zone1 and so on are probed until one cannot be opened or read.
     * Readings are in millidegrees, so "45000" is stored as 45.0; a reading that cannot be parsed
     * skips that zone but keeps walking.
     */
    public void updateTemperatures() {
        boolean iterating = true;
        int i = 0;

        // Walk the thermal zones until one can't be read
        while (iterating) {
            String thermal_zone_path = "/sys/devices/virtual/thermal/thermal_zone" + String.valueOf(i);
            // Both files are closed whether the zone reads, fails to read or fails to parse.
            try (RandomAccessFile zone_file = new RandomAccessFile(thermal_zone_path + "/temp", "r");
                 RandomAccessFile type_file = new RandomAccessFile(thermal_zone_path + "/type", "r")) {
                String temperature = zone_file.readLine();
                String zone_name = type_file.readLine();
                float value = Float.parseFloat(temperature);
                temperature_lock_.writeLock().lock();
                temperatures_.put(zone_name, value / 1000.0f);
                temperature_lock_.writeLock().unlock();
            } catch (IOException e) {
                iterating = false;
            } catch (NumberFormatException e) {
                e.printStackTrace();
            }
            i++;
        }
    }

    /**
     * Polling stops after the thread's current sleep. The receiver can be unregistered only once,
     * so a second call makes unregisterReceiver throw.
     */
    public void deinitialize()
    {
        is_perf_polling_ = false;
        context.unregisterReceiver(receiver);
    }

    static public boolean externalMemoryAvailable() {
        return Environment.getExternalStorageState().equals(
                Environment.MEDIA_MOUNTED);
    }

    /**
     * wifi manager
     * @param enable
     */
    void setWifiEnabled(boolean enable) {
        // Wi-Fi is toggled only when its state differs from the request, and nothing happens
        // without a context.
        if (context != null) {
            WifiManager wm = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
            if (enable) {
                if (!wm.isWifiEnabled()) {
                    wm.setWifiEnabled(true);
                } else return;
            } else {
                if (wm.isWifiEnabled()) {
                    wm.setWifiEnabled(false);
                } else return;
            }
        }
    }

    /**
     * Registered with a null handler, so onReceive runs on the main thread; it updates battery
     * temperature or dispatches FnPS commands.
     */
    public class FnPSReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            FnPLog.v("AndroidManager", "Intent: " + intent.getAction());
            if (intent.getAction().equals(Intent.ACTION_BATTERY_CHANGED)) {
                // The extra is in tenths of a degree, so 312 becomes 31.2 °C; a missing extra
                // gives 0.
                batteryTemperature_C = intent.getIntExtra(BatteryManager.EXTRA_TEMPERATURE, 0) / 10.f;
                nativeBatteryTemperatureChanged();
            }
            else if (intent.getAction().equals(FnPSIntent)) {
                // FnPS param
                String script = intent.getStringExtra("command");
                // An intent without a "command" extra is ignored.
                if (script == null) {
                    return;
                }
                FnPLog.v("AndroidManager", "Received FnPS command \"" + script+"\"");
                // Only the two Wi-Fi commands are handled in Java; any other command goes to
                // native code with its "command_parameters" extra, which may be null.
                if (script.equals("wifi_enable")) {
                    FnPLog.v("AndroidManager", "FnPS command: Enabling the wifi");
                    setWifiEnabled(true);
                } else if (script.equals("wifi_disable")) {
                    FnPLog.v("AndroidManager", "FnPS command: Disabling the wifi");
                    setWifiEnabled(false);
                } else {
                    AndroidManager.nativeFnPSCommand(script, intent.getStringExtra("command_parameters"));
                }
            }
        }
    }

    // BroadcastReceiver for battery and FnPS command intents
    private BroadcastReceiver receiver = new FnPSReceiver();

    /**
     * These are bound to a native library, which must be loaded before any of them is called or
     * the call throws UnsatisfiedLinkError.
     */
    public static native void nativeInitialize(AndroidManager mgr);
    public static native void nativeDeinitialize();
    public static native void nativeBatteryTemperatureChanged();
    public static native void nativeFnPSCommand(String command, String parameters);

}
