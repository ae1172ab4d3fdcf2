/*
 * Base native activity for a VR video experience: it loads the native libraries, bridges Android
 * services to native code and keeps download and playback state. init must run first: it copies
 * the system proxy into the http and https properties, starts a looper thread for AndroidManager,
 * builds ApplicationParameters and passes it to nativeInitializeSingletons, then creates the
 * download manager aimed at the file named by getMovieSubPath. on_start registers a phone-state
 * receiver and takes audio focus, on_stop releases both, and on_destroy also clears saved state
 * and ends the process. Further helpers cover brightness through a system service found by name,
 * locale-specific asset paths and launching another package's experience.
 */
package com.pelsavia;

import android.app.NativeActivity;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.AssetManager;
import android.graphics.SurfaceTexture;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.os.Handler;
import android.os.HandlerThread;
import android.telephony.TelephonyManager;

import com.pelsavia.FnPS.ActionManagerWrapper;
import com.pelsavia.FnPS.AndroidManager;
import com.pelsavia.FnPS.FnPDownloadManager;
import com.pelsavia.FnPS.FnPLog;

import java.io.File;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.URI;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;

public abstract class VR360Activity extends NativeActivity implements AudioManager.OnAudioFocusChangeListener, FnPDownloadManager.FnPDownloadManagerListener
{
	/**
	 * Loaded when the class initializes, so the native methods below resolve before init runs; a
	 * library that cannot be found fails class initialization with UnsatisfiedLinkError.
	 */
	static
	{
		System.loadLibrary( "vrapi" );
		System.loadLibrary( "FnPS" );
		System.loadLibrary( "vr360" );
	}

	public static final String TAG = "VR360";

	protected ApplicationParameters applicationParameters;
	protected AndroidManager androidManager = null;

	/**
	 * Set in init; requestAudioFocus and releaseAudioFocus go through it, so they need init to
	 * have run.
	 */
	AudioManager audioManager = null;

	/**
	 * Movie path relative to the download folder; used both for ApplicationParameters.downloadPath
	 * and for the download manager's target file.
	 */
	public abstract String getMovieSubPath();

	private FnPDownloadManager downloadManager;
	/**
	 * Last phone state seen, seeded in on_start from TelephonyManager and updated by the receiver;
	 * it lets the receiver report a call only when the phone goes from idle to ringing.
	 */
	private int callState;

	private Handler handler = null;

	private HandlerThread handlerThread = null;

	/**
	 * When false, init clears the saved media state.
	 */
	private boolean isRestart = false;

	/**
	 * SharedPreferences file holding the "seekposition" and "isplaying" keys; init clears it on a
	 * fresh start and on_destroy clears it too.
	 */
	private static final String MEDIA_STATE_SHARED_PREFS = "Media_state_preferences";

	/**
	 * Returns the still-encoded path of the intent's data URI, so a data path /movies/a%20b.mp4
	 * comes back as "/movies/a%20b.mp4" with %20 left in; null when the intent or its data is
	 * missing.
	 */
	String fileNameFromIntent(Intent intent)
	{
		FnPLog.v(TAG, "fileNameFromIntent " + intent);

		if (intent != null)
		{
			Uri uri = intent.getData();
			
			if (uri != null)
			{
				String path = uri.getEncodedPath();
				FnPLog.v(TAG, "fileNameFromIntent = " + path);
				return path;
			}
		}
		return null;
	}

	/**
	 * Empty hook, called at the end of the ApplicationParameters constructor, which runs in init
	 * before the parameters reach nativeInitializeSingletons.
	 */
	public void updateApplicationParameters(ApplicationParameters appParams)
	{
	}

	public void overrideRevisionAndParameters(int[] revision, String[] parameters)
	{
	}

	private boolean getMediaStatePrefsIsPlaying()
	{
		SharedPreferences prefs = getSharedPreferences(MEDIA_STATE_SHARED_PREFS, MODE_PRIVATE);
		// False when nothing has been saved yet or after the file was cleared.
		return prefs.getBoolean("isplaying", false);
	}

	private int getMediaStatePrefsSeekPosition()
	{
		SharedPreferences prefs = getSharedPreferences(MEDIA_STATE_SHARED_PREFS, MODE_PRIVATE);
		// Zero when no position has been saved.
		return prefs.getInt("seekposition", 0);
	}

	public void gracefullyQuit()
	{
		FnPLog.d(TAG, "gracefullyQuit");
		finish();
	}

	public String getSubtitle(double currentTime)
	{
		return null;
	}

	/**
	 * Runs System.gc on a short-lived thread so the caller does not wait; the VM treats gc as a
	 * request only.
	 */
	public void improveMemory()
	{
		FnPLog.d(TAG, "System.gc()");

		new Thread(new Runnable()
		{
			public void run()
			{
				System.gc();
			}
		}).start();
	}

	/**
	 * init calls this right after building the parameters, and after
	 * AndroidManager.nativeInitialize.
	 */
	public static native void nativeInitializeSingletons(ApplicationParameters applicationParameters);
	/**
	 * Receives true when a call starts ringing and false when the phone returns to idle, as sent
	 * through incomingCall.
	 */
	public static native void nativeIncomingCall(boolean call);
	public static native void nativeSetVRHeadsetStatus(boolean hasVRHeadset);

	/*
	 *
	 *  FnPDownloadManagerListener implementation
	 *
	 */
	@Override
	public boolean shouldDelayDownloadCheck(FnPDownloadManager downloadManager)
	{
		// The base listener answers false here and in onPreDownloadProgress, and its progress,
		// completion and error callbacks are empty, so download reactions come from subclass
		// overrides.
		return false;
	}

	@Override
	public boolean onPreDownloadProgress(FnPDownloadManager downloadManager)
	{
		return false;
	}

	@Override
	public void onUpdateDownloadProgress(FnPDownloadManager downloadManager, final FnPDownloadManager.DownloadInfo downloadInfo)
	{
	}

	@Override
	public void onDownloadCompleted(FnPDownloadManager downloadManager, SharedPreferences.Editor sharedWriter, int downloadRevision, String downloadParameters)
	{
	}

	/**
	 * Posts a notification that reopens ProjectActivity when tapped; notify id 0 means a later
	 * completed download replaces the earlier notification instead of adding one.
	 */
	@Override
	public void createNotificationForCompletedDownload(FnPDownloadManager downloadManager)
	{
		// Get String from resource
		class ResourceHelper {
			public String getLocalisedString(String resourceName, Context context) {
				// Looks the name up as a resource identifier in this package and returns its text;
				// a name that does not resolve gives id 0, and getText then throws
				// Resources.NotFoundException.
				return context.getResources().getText(context.getResources().getIdentifier(resourceName, null, context.getPackageName())).toString();
			}
		}
		ResourceHelper resourceHelper = new ResourceHelper();

		// Notification
		final Intent intent = new Intent(this, ProjectActivity.class);
		// FLAG_ONE_SHOT lets this pending intent be sent only once.
		PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, intent, PendingIntent.FLAG_ONE_SHOT);
		Notification notification = new Notification.Builder(this)
				.setContentTitle(resourceHelper.getLocalisedString("@string/app_name", this))
				.setContentText(resourceHelper.getLocalisedString("@string/downloading_notification_complete", this))
				.setContentIntent(pendingIntent)
				.setWhen(System.currentTimeMillis())
				.build();
		NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
		notificationManager.notify(0, notification);
	}

	@Override
	public void onReportError(FnPDownloadManager downloadManager, int errorType, String errorMessage)
	{
	}

	/**
	 * Registered in on_start and unregistered in on_stop; the filter also lets download-complete
	 * and "FnPS" broadcasts through, but only phone-state changes are acted on.
	 */
	private BroadcastReceiver receiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			// Call Detection
			if (intent.getAction().equals(TelephonyManager.ACTION_PHONE_STATE_CHANGED)) {
				final String message = intent.getStringExtra(TelephonyManager.EXTRA_STATE);//EXTRA_STATE_IDLE, EXTRA_STATE_OFFHOOK, EXTRA_STATE_RINGING
				// -1 marks an unrecognized state string; such a broadcast is ignored and leaves
				// callState unchanged.
				int state = -1;
				if (message.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
					state = TelephonyManager.CALL_STATE_IDLE;
				} else if (message.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
					state = TelephonyManager.CALL_STATE_OFFHOOK;
				} else if (message.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
					state = TelephonyManager.CALL_STATE_RINGING;
				}

				if (state != -1) {
					FnPLog.v(TAG, "onReceive = " + intent.getAction() + "/"	+ message);
					// Idle then ringing sends true, answering (ringing then offhook) sends
					// nothing, and any arrival at idle sends false, even idle after idle; so IDLE,
					// RINGING, OFFHOOK, IDLE yields true then false, and an outgoing call yields
					// only false.
					if (callState == TelephonyManager.CALL_STATE_IDLE
							&& state == TelephonyManager.CALL_STATE_RINGING) {
						incomingCall(true);
					} else if (state == TelephonyManager.CALL_STATE_IDLE) {
						FnPLog.v(TAG, "onReceive = " + intent.getAction() + "/" + message);
						incomingCall(false);
					}

					// Updated after the checks, so the next broadcast is compared with this one.
					callState = state;
				}
			}
		}
	};

	protected void incomingCall(boolean state)
	{
		// Subclasses may override incomingCall; the base forwards the flag straight to native
		// code.
		nativeIncomingCall(state);
	}

	/*
	 * ------------------------------- local file storage location management ------------------------------- 
	 */

	// Return the directory where downloaded files are stored
	private File getInternalFileStorageDirectory()
	{
		// Null until init has built applicationParameters.
		return applicationParameters.internalFileStorageDirectory;
	}

	private LinkedList<String> getExternalAssetDirPrefixes()
	{
		// Candidate root folders in search order: primary external storage, the SECONDARY_STORAGE
		// and EXTERNAL_STORAGE variables, /sdcard, each but the first also with a RetailMedia
		// subfolder, and finally the download folder.
		LinkedList<String> externalAssetDirPrefixes = new LinkedList<String>();

 		externalAssetDirPrefixes.add( Environment.getExternalStorageDirectory().getPath() + File.separator );
        externalAssetDirPrefixes.add( System.getenv("SECONDARY_STORAGE") + File.separator );
        externalAssetDirPrefixes.add( System.getenv("SECONDARY_STORAGE") + File.separator + "RetailMedia" + File.separator );
        externalAssetDirPrefixes.add( System.getenv("EXTERNAL_STORAGE") + File.separator );
        externalAssetDirPrefixes.add( System.getenv("EXTERNAL_STORAGE") + File.separator + "RetailMedia" + File.separator );
        externalAssetDirPrefixes.add( "/sdcard" + File.separator );
        externalAssetDirPrefixes.add( "/sdcard" + File.separator + "RetailMedia" + File.separator );

        externalAssetDirPrefixes.add( getInternalFileStorageDirectory().getAbsolutePath() + File.separator );

		return externalAssetDirPrefixes;
	}

	private boolean assetExists( String path )
	{
		boolean assetExists = false;
		try
		{
			AssetManager assetManager = getAssets();
			// Drops everything up to and including the first slash before asking the AssetManager,
			// so "assets/fr/logo.png" is checked as "fr/logo.png"; a path with no slash is used
			// whole, since indexOf gives -1 and substring then starts at 0.
			final String shave = path.substring( path.indexOf( '/' ) + 1, path.length() );
			FnPLog.v( "LOCALE", "Checking assets for path " + shave );

			final InputStream in = assetManager.open( shave );
			if ( in != null )
			{
				assetExists = true;
			}

			/* yah, I know: not perfect... */

			in.close();
		}
		catch ( final Exception e )
		{
		}

		// False whenever the open fails, including for a missing file, because every exception is
		// swallowed above.
		return assetExists;
	}

	private void setMediaStatePrefs(int seekPosition, boolean playing)
	{
		FnPLog.v(TAG, "setMediaStatePrefs: " + seekPosition + ", " + "playing: " + playing);

		SharedPreferences prefs = getSharedPreferences(MEDIA_STATE_SHARED_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.putInt("seekposition", seekPosition);
		ed.putBoolean("isplaying", playing);
		// commit writes synchronously, so both values are stored when this returns.
		ed.commit();
	}

	private void clearMediaStatePrefs()
	{
		SharedPreferences prefs = getSharedPreferences(MEDIA_STATE_SHARED_PREFS, MODE_PRIVATE);
		SharedPreferences.Editor ed = prefs.edit();
		ed.clear();
		ed.commit();
	}

	public void init()
	{
		/*
		 * Networking Init
		 */
		String[] services = { "https", "http" };

		// For each scheme, the default selector's first proxy is copied into the
		// "<scheme>.proxyHost" and "<scheme>.proxyPort" system properties, from its socket
		// address's host name (or literal address) and port.
		for (int x = 0; x < services.length; x++)
		{
			// Get the default ProxySelector
			ProxySelector selector = ProxySelector.getDefault();
			// Select a URI to connect ()
			String query = services[x] + "://vendor.example/test";
			// The selector is asked about a sample URI of each scheme; the proxy choice depends on
			// the scheme.
			URI uri = URI.create(query);
			// Ask the selector which proxies apply to this URI
			List<Proxy> proxyList = selector.select(uri);
			// Is there a proxy server listed?
			if (proxyList.size() > 0 && (proxyList.get(0) != Proxy.NO_PROXY))
			{
				// Get the proxy details
				Proxy proxy = proxyList.get(0);
				// Get the proxy server address
				InetSocketAddress proxyServer = (InetSocketAddress) proxy.address();
				// Store the host and port values
				String proxyHost = proxyServer.getHostString();
				String proxyPort = String.valueOf(proxyServer.getPort());
				// Set the system proxy properties to the proxy values
				System.setProperty(services[x] + ".proxyHost", proxyHost);
				// Set only when a real proxy is listed; when NO_PROXY comes first, properties
				// already present are left as they were.
				System.setProperty(services[x] + ".proxyPort", proxyPort);
			}
		}

		// A dedicated looper thread backs the Handler given to AndroidManager, so work posted to
		// it runs off the main thread; on_destroy empties this handler's queue.
		handlerThread = new HandlerThread("Looper thread");
		handlerThread.start();

		handler = new Handler(handlerThread.getLooper());

		androidManager = new AndroidManager(getApplicationContext(), this, handler);
		AndroidManager.nativeInitialize(androidManager);

		// Must come before the download manager below, which reads internalFileStorageDirectory
		// from these parameters.
		applicationParameters = new ApplicationParameters(this);
		nativeInitializeSingletons(applicationParameters);

		FnPLog.d(TAG, "onCreate() " + (isRestart ? "isRestart" : ""));

		// With ProjectActivity the target is <files
		// dir>/fnps/downloaded/Oculus/cds_portal/cds_portal.mp4, the same folder that
		// ApplicationParameters.downloadPath names.
		downloadManager = new FnPDownloadManager(TAG, this, this, new File(getInternalFileStorageDirectory().getAbsolutePath() + File.separator + getMovieSubPath()), "VR360");

		FnPLog.d(TAG, "Build.BOARD: "+Build.BOARD);
		FnPLog.d(TAG, "Build.BRAND: "+Build.BRAND);
		FnPLog.d(TAG, "Build.CPU_ABI: "+Build.CPU_ABI);
		FnPLog.d(TAG, "Build.DEVICE: "+Build.DEVICE);
		FnPLog.d(TAG, "Build.DISPLAY: "+Build.DISPLAY);
		FnPLog.d(TAG, "Build.HARDWARE: "+Build.HARDWARE);
		FnPLog.d(TAG, "Build.HOST: "+Build.HOST);
		FnPLog.d(TAG, "Build.ID: "+Build.ID);
		FnPLog.d(TAG, "Build.MANUFACTURER: "+Build.MANUFACTURER);
		FnPLog.d(TAG, "Build.MODEL: "+Build.MODEL);
		FnPLog.d(TAG, "Build.PRODUCT: "+Build.PRODUCT);
		FnPLog.d(TAG, "Build.TAGS: "+Build.TAGS);
		FnPLog.d(TAG, "Build.TYPE: "+Build.TYPE);
		FnPLog.d(TAG, "Build.USER: "+Build.USER);

		// Needed before on_start, which requests audio focus through it.
		audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);

		if (!isRestart)
		{
			FnPLog.v(TAG, "Clearing mediaSource state");

			// A fresh start discards any saved seek position and playing flag.
			clearMediaStatePrefs();
		}
	}

	public void uninit()
	{
		// Requires init to have created androidManager.
		androidManager.deinitialize();
	}

	void on_headset_put_on()
	{
	}

	void on_headset_removed()
	{
		// Requires init to have created downloadManager; on_destroy sets it back to null.
		downloadManager.onHeadsetRemoved();
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		// Whatever the request code or result, coming back from a launched activity posts a
		// go-back action; this pairs with startActivityForResult in startExperience.
		ActionManagerWrapper.postActions("goto:=@previous");
	}
	
	public int getDeprecatedLocalVersionRevision()
	{
		// The download manager stores the revision as a long; the cast keeps only its low 32 bits,
		// and a missing value gives 0.
		return (int)(getSharedPreferences(downloadManager.getDownloadStateSharedPrefs(), MODE_PRIVATE).getLong(downloadManager.createDownloadField("downloadrevision"), 0));
	}

	public String getDeprecatedLocalVersionRevisionParameters()
	{
		// Empty string when no parameters have been stored.
		return getSharedPreferences(downloadManager.getDownloadStateSharedPrefs(), MODE_PRIVATE).getString(downloadManager.createDownloadField("downloadparameters"), "");
	}

	public void onWrapperFrameAvailable(SurfaceTexture surfaceTexture, int tex)
	{
		FnPLog.d(TAG, "Calling native frame available");
		FnPLog.d(TAG, ">> " + System.currentTimeMillis() + " " + tex);
	}

	/*
	 * ----------------------------- Audio Management -----------------------------
	 */

	boolean hasAudioFocus = false;

	@Override
	public void onAudioFocusChange(int focusChange) {
		// Only logs: focus changes never update hasAudioFocus or playback here, and codes not
		// listed below, such as AUDIOFOCUS_GAIN_TRANSIENT, return without a log line.
		String logMessage = "";
		switch (focusChange) {
			case AudioManager.AUDIOFOCUS_GAIN:
				logMessage = "onAudioFocusChangedListener: AUDIOFOCUS_GAIN";
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
				logMessage = "onAudioFocusChangedListener: AUDIOFOCUS_LOSS_TRANSIENT";
				break;
			case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
				logMessage = "onAudioFocusChangedListener: AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK";
				break;
			case AudioManager.AUDIOFOCUS_LOSS:
				logMessage = "onAudioFocusChangedListener: AUDIOFOCUS_LOSS";
				break;
			default:
				return;
 		}
		FnPLog.d(TAG, logMessage);
	}

	void requestAudioFocus() {
		if (hasAudioFocus) {
			return;
		}
		FnPLog.d(TAG, "-- requestAudioFocus --"); // DEBUG
		// Log the current stack trace - helps for debugging
		{
			Exception e = new Exception();
			StackTraceElement[] stackTraceElement = e.getStackTrace();
			for (int x=0; x < stackTraceElement.length; x++) {
				FnPLog.v(TAG, "-- requestAudioFocus -- " + stackTraceElement[x].toString());
			}
		}
		// Request audio focus for playback
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Not supported yet on this SDK level
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			// Reached only below O; on O and later no request is made, so hasAudioFocus stays
			// false and releaseAudioFocus returns at its guard.
			int result = audioManager.requestAudioFocus(this, AudioManager.STREAM_MUSIC, AudioManager.AUDIOFOCUS_GAIN);
			if (result == AudioManager.AUDIOFOCUS_REQUEST_GRANTED) { // request audio focus was granted (audio focus is requested AND the change listener was registered successfully)
				FnPLog.d(TAG, "requestAudioFocus(): GRANTED audio focus");
				hasAudioFocus = true;
			} else if (result == AudioManager.AUDIOFOCUS_REQUEST_FAILED) { // request audio focus was not granted
				FnPLog.d(TAG, "requestAudioFocus(): FAILED to gain audio focus");
			}
		}
		else {
			FnPLog.e(TAG, "requestAudioFocus(): SDK Version lower then 8.. This should not happen!");
		}
	}

	void releaseAudioFocus() {
		if (!hasAudioFocus) {
			return;
		}
		FnPLog.d(TAG, "-- releaseAudioFocus --"); // DEBUG
		// Log the current stack trace - helps for debugging
		{
			Exception e = new Exception();
			StackTraceElement[] stackTraceElement = e.getStackTrace();
			for (int x=0; x < stackTraceElement.length; x++) {
				FnPLog.v(TAG, "-- releaseAudioFocus -- " + stackTraceElement[x].toString());
			}
		}
		// Abandon the previously requested audio focus
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			FnPLog.e(TAG, "releaseAudioFocus(): SDK Version higher than 25.. Not supported yet!");
		}
		else if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
			audioManager.abandonAudioFocus(this);
		}
		else {
			FnPLog.e(TAG, "releaseAudioFocus(): SDK Version lower then 8.. This should not happen!");
		}
		// Cleared on every path past the guard, whether or not focus was abandoned.
		hasAudioFocus = false;
	}

	void on_start()
	{
		TelephonyManager telMng = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
		// Seeding callState here means a call already ringing at start is not reported later as a
		// new ring.
		callState = telMng.getCallState();
		IntentFilter ift = new IntentFilter();
		// Telephony Provider will have all calls
		ift.addAction(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
		ift.addAction(android.app.DownloadManager.ACTION_DOWNLOAD_COMPLETE);
		ift.addAction("FnPS");
		// on_stop unregisters this receiver, and unregisterReceiver throws
		// IllegalArgumentException for a receiver that is not registered, so on_start must come
		// before on_stop.
		registerReceiver(receiver, ift);

		FnPLog.d(TAG, "Requesting focus");

		requestAudioFocus();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N)
		{
			FnPLog.d(TAG, "SustainedPerformanceMode: ON");

			// The window's sustained performance mode is switched on from the UI thread; the API
			// exists from N on, hence the version check.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					getWindow().setSustainedPerformanceMode(true);
				}
			});
		} else {
			FnPLog.d(TAG, "SustainedPerformanceMode: OFF");
		}
	}

	void on_pause()
	{
	}

	void on_resume()
	{
	}

	void on_stop()
	{
		FnPLog.d(TAG, "onStop");

		releaseAudioFocus();

		unregisterReceiver(receiver);

		// Clears this activity's own preferences file, not the media state file; on_destroy clears
		// both.
		getPreferences(Context.MODE_PRIVATE).edit().clear().commit();
	}

	void on_destroy()
	{
		FnPLog.d(TAG, "onDestroy");

		clearMediaStatePrefs();

		releaseAudioFocus();

		getPreferences(Context.MODE_PRIVATE).edit().clear().commit();

		downloadManager = null;

		// Pending work on the looper thread is dropped before the process ends.
		handler.removeCallbacksAndMessages(null);
		handler = null;

		// Ends the whole process, so nothing after this runs and the next launch reloads the
		// native libraries and runs init again.
		android.os.Process.killProcess(android.os.Process.myPid());
	}

	public void adjust_volume(int direction)
	{
		final AudioManager audio = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
		// direction takes AudioManager's ADJUST_* values; flags 0 means no volume UI or sound is
		// shown.
		audio.adjustStreamVolume(AudioManager.STREAM_MUSIC, direction, 0);
	}

	public boolean startExperience(String packageName)
	{
		// Launches ProjectActivity inside the given package by explicit component; the method
		// returns true even when the launch fails and a go-back action is posted instead.
		FnPLog.d(TAG, "Starting experience " + packageName);

		try
		{
			final Intent i = new Intent();
			i.setComponent(new ComponentName(packageName, "com.pelsavia.ProjectActivity"));
			startActivityForResult(i, 0);
		}
		catch (ActivityNotFoundException exception)
		{
			FnPLog.e(TAG, "Exception: " + exception.getMessage());

			ActionManagerWrapper.postActions("goto:=@previous");
		}

		return true;
	}

	/*
	 * Local asset management
	 */

	public String getLocalisedAssetPath(String path)
	{
		try
		{
			final File    baseFile = new File(path);
			final Locale  locale;
			String        localisedPath;
			final String  localisedAssetFullPath;
			final String  localisedAssetPartialPath;
			boolean       isFullAssetExists;
			boolean       isPartialAssetExists;

			locale = getResources().getConfiguration().locale;

			// For "assets/video/intro.png" with locale fr_CA this is
			// "assets/video/fr_CA/intro.png" and the next line gives "assets/video/fr/intro.png";
			// the full locale wins over the language alone, and if neither exists the path comes
			// back unchanged.
			localisedAssetFullPath = new File(baseFile.getParent() + File.separator + locale.toString(), baseFile.getName()).getPath();
			localisedAssetPartialPath = new File(baseFile.getParent() + File.separator + locale.getLanguage(), baseFile.getName()).getPath();

			FnPLog.v( "LOCALE", "Locale specific path " + localisedAssetFullPath );
			FnPLog.v( "LOCALE", "Language specific path " + localisedAssetPartialPath );

			isFullAssetExists = assetExists(localisedAssetFullPath);
			isPartialAssetExists = assetExists(localisedAssetPartialPath);

			if (isFullAssetExists)
			{
				localisedPath = localisedAssetFullPath;
			}
			else if (isPartialAssetExists)
			{
				localisedPath = localisedAssetPartialPath;
			}
			else
			{
				localisedPath = path;
			}

			return localisedPath;
		}
		catch( Exception ex )
		{
			// Any exception also falls back to the path as given.
			return path;
		}
	}

	/* 
	 * ------------------------------- Brightness management
	 * -------------------------------
	 */

	public void setBrightness(int brightness)
	{
		// The service and its setVRBright method are found by name at run time; if either is
		// missing the error is logged and brightness is left unchanged.
		Object service = getSystemService("vr");

		if (service == null)
		{
			FnPLog.e("VR360", "Unable to find VR system service");
			return;
		}

		try
		{
			Method m = service.getClass().getMethod("setVRBright", int.class);
			try
			{
				m.invoke(service, brightness);
			}
			catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
			{
				FnPLog.e("VR360", "Exception: " + e.getMessage());
			}
		}
		catch (SecurityException | NoSuchMethodException e1)
		{
			FnPLog.e("VR360", "Exception: " + e1.getMessage());
		}
	}

	public int getBrightness()
	{
		Object service = getSystemService("vr");

		if (service == null)
		{
			FnPLog.e("VR360", "Unable to find VR system service");
			// -1 is returned on every failure: no service, no method, a failed invoke, or a result
			// that is null or not an Integer.
			return -1;
		}

		try
		{
			Method m = service.getClass().getMethod("getVRBright");
			try
			{
				Object object = m.invoke(service);
				
				try
				{
					// A null result fails on unboxing with NullPointerException and another type
					// fails the cast; both are caught and fall through to -1.
					return (Integer) object;
				}
				catch (ClassCastException | NullPointerException e)
				{
					FnPLog.e("VR360", "Exception: " + e.getMessage());
				}
			}
			catch (IllegalArgumentException | IllegalAccessException | InvocationTargetException e)
			{
				FnPLog.e("VR360", "Exception: " + e.getMessage());
			}
		}
		catch (SecurityException | NoSuchMethodException e1)
		{
			FnPLog.e("VR360", "Exception: " + e1.getMessage());
		}

		return -1;
	}
}
