/*
 * Gathers the app and device facts that native code needs, in one constructor pass: package and
 * short app name, a one-line device description, the locale split into language and country,
 * output audio hints, the asset manager, and where downloads live. Each field is public and is set
 * while the constructor runs; a value that cannot be read falls back to a fixed string or zero.
 * The last step hands the finished object to the activity through updateApplicationParameters, so
 * an override of that hook sees every field already filled.
 */
package com.pelsavia;

import android.content.Context;
import android.content.pm.PackageManager;
import android.content.res.AssetManager;
import android.media.AudioManager;
import android.os.Build;

import com.pelsavia.FnPS.Devices;
import com.pelsavia.FnPS.FnPLog;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Locale;

public class ApplicationParameters
{
    public String packageName = "";
    public String applicationName = "";
    /**
     * Built as "Label: value / " pairs, so the string always ends with a trailing " / " separator.
     */
    public String deviceIdentifiant = "";

    public boolean isInternal = false;
    public boolean hideSpinners = false;

    /**
     * The fnps/downloaded folder under the external files folder, or under the internal files
     * folder when there is no external one; downloadPath is derived from it.
     */
    public File internalFileStorageDirectory = null;
	/**
	 * Folder that holds the movie file, always ending in a separator.
	 */
	public String downloadPath = "";

	/**
	 * These three audio values stay zero when the device does not report them.
	 */
	public int audioOutputFramesPerBuffer = 0;
	public int audioOutputSampleRate = 0;
	public int audioOutputLatency = 0;

	public String fullLocale = "";
	public String countryOnly = "";
	public String langOnly = "";

	public AssetManager assetManager = null;

	public ApplicationParameters(VR360Activity activity)
	{
		Context ctx = activity.getApplicationContext();
		
		packageName = ctx.getPackageName();
		try
		{
			// The greedy ".*\." removes everything up to the last dot, so "com.pelsavia.vr360"
			// becomes "vr360".
			applicationName =  ctx.getPackageManager().getPackageInfo(packageName, 0).packageName.replaceAll(".*\\.", "");
		}
		catch (PackageManager.NameNotFoundException e)
		{
            applicationName = "NameNotFound";
		}
		
		deviceIdentifiant = "Build.MANUFACTURER: " + Build.MANUFACTURER + " / ";
		deviceIdentifiant += "Build.BRAND: " + Build.BRAND + " / ";
		deviceIdentifiant += "Build.PRODUCT: " + Build.PRODUCT + " / ";
		deviceIdentifiant += "SDK: " + Build.VERSION.SDK_INT + " / ";
		deviceIdentifiant += "Build.ID: " + Build.ID + " / ";
		deviceIdentifiant += "Build.MODEL: " + Build.MODEL + " / ";
		deviceIdentifiant += "Build.HARDWARE: " + Build.HARDWARE + " / ";
		deviceIdentifiant += "Build.BOARD: " + Build.BOARD + " / ";
		deviceIdentifiant += "Build.CPU_ABI: " + Build.CPU_ABI + " / ";
		deviceIdentifiant += "Build.DEVICE: " + Build.DEVICE + " / ";
		deviceIdentifiant += "Build.HOST: " + Build.HOST + " / ";
		deviceIdentifiant += "Device: " + Devices.getDeviceName() + " / ";

		Locale locale = ctx.getResources().getConfiguration().locale;
		// For language "fr" and country "CA" this gives "fr_CA"; with no country it ends in a bare
		// underscore, "fr_".
		fullLocale = locale.getLanguage() + "_" + locale.getCountry();
		countryOnly = locale.getCountry();
		langOnly = locale.getLanguage();

		/*
		 * Retrieve the properties of the hardware Audio Output device
		 */
		AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);

		// PROPERTY_OUTPUT_FRAMES_PER_BUFFER
		try
		{
			// getProperty returns a string or null, and Integer.parseInt throws
			// NumberFormatException for both null and non-numeric text, so either case leaves
			// zero.
			audioOutputFramesPerBuffer = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_FRAMES_PER_BUFFER));
		}
		catch (java.lang.NumberFormatException e)
		{
			audioOutputFramesPerBuffer = 0;
		}

		// PROPERTY_OUTPUT_SAMPLE_RATE
		try
		{
			audioOutputSampleRate = Integer.parseInt(am.getProperty(AudioManager.PROPERTY_OUTPUT_SAMPLE_RATE));
		}
		catch (java.lang.NumberFormatException e)
		{
			audioOutputSampleRate = 0;
		}

		// getOutputLatency
		audioOutputLatency = 0;
		try
		{
			// Reached by reflection rather than by a direct call; any failure here (missing
			// method, access, a null or non-Integer result) keeps the zero set above.
			final Method method = am.getClass().getMethod("getOutputLatency", Integer.TYPE);

			audioOutputLatency = (Integer) method.invoke(am, AudioManager.STREAM_MUSIC);
		}
		catch (Exception e)
		{
			FnPLog.v(VR360Activity.TAG, "Unable to retrieve the audio latency");
		}

		assetManager = ctx.getResources().getAssets();

        File dir = activity.getExternalFilesDir(null);
        // Without shared storage there is no external files folder, and the app's own one is used.
        if (dir == null) dir = activity.getFilesDir();
        internalFileStorageDirectory = new File(dir.getAbsolutePath() + File.separator + "fnps/downloaded/");

        // With ProjectActivity's sub path, movPath is
        // <dir>/fnps/downloaded/Oculus/cds_portal/cds_portal.mp4, and its parent gives
        // downloadPath <dir>/fnps/downloaded/Oculus/cds_portal/.
        File movPath = new File(internalFileStorageDirectory.getAbsolutePath() + File.separator + activity.getMovieSubPath());
        downloadPath = new File(movPath.getParent() + File.separator).getAbsolutePath() + File.separator;
        // Called last, so the hook sees every field set; the base activity's hook does nothing.
        activity.updateApplicationParameters(this);
    }
}
