/*
 * Stand-in for the native engine (libvrapi, libFnPS, libvr360), which is not rebuilt here: one
 * Robolectric shadow for each class with native methods. Each native records its call in one
 * journal that tests and the launcher read, and answers as the engine would.
 */
package host;

import android.graphics.SurfaceTexture;

import com.pelsavia.ApplicationParameters;
import com.pelsavia.VR360Activity;
import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.pelsavia.FnPS.APKXHelperProxy;
import com.pelsavia.FnPS.ActionManagerWrapper;
import com.pelsavia.FnPS.AndroidManager;
import com.pelsavia.FnPS.AudioSink;
import com.pelsavia.FnPS.CPPMediaPlayerListener;
import com.pelsavia.FnPS.FnPDownloadManager;
import com.pelsavia.FnPS.FnPDownloadManagerWrapper;
import com.pelsavia.FnPS.FnPLog;
import com.pelsavia.FnPS.FnPNetworkHandler;
import com.pelsavia.FnPS.GooglePurchaseManager;
import com.pelsavia.FnPS.HTTP_fetcher;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.List;

public final class NativeEngine
{
    /** One call that Java made into the engine. */
    public static final class Call
    {
        public final String name;
        public final Object[] args;

        Call(String name, Object[] args)
        {
            this.name = name;
            this.args = args;
        }

        public Object arg(int index)
        {
            return args[index];
        }

        @Override
        public String toString()
        {
            StringBuilder text = new StringBuilder(name).append('(');
            for (int i = 0; i < args.length; i++)
            {
                text.append(i == 0 ? "" : ", ").append(args[i]);
            }
            return text.append(')').toString();
        }
    }

    private static final List<Call> journal = new ArrayList<>();
    private static int nextAudioSourceID = 0;
    private static int pushes = 0;
    private static final List<Integer> refusedPushes = new ArrayList<>();

    public static synchronized void record(String name, Object... args)
    {
        journal.add(new Call(name, args));
    }

    public static synchronized List<Call> calls()
    {
        return new ArrayList<>(journal);
    }

    /** The calls of one native, by "Class.method", in the order they came. */
    public static synchronized List<Call> calls(String name)
    {
        List<Call> found = new ArrayList<>();
        for (Call call : journal)
        {
            if (call.name.equals(name))
            {
                found.add(call);
            }
        }
        return found;
    }

    /** One argument of each call of one native, in the order they came. */
    public static synchronized List<Object> args(String name, int index)
    {
        List<Object> found = new ArrayList<>();
        for (Call call : calls(name))
        {
            found.add(call.arg(index));
        }
        return found;
    }

    /** The last call of one native, or null when it was not called. */
    public static synchronized Call last(String name)
    {
        List<Call> found = calls(name);
        return found.isEmpty() ? null : found.get(found.size() - 1);
    }

    public static synchronized void clear()
    {
        journal.clear();
        nextAudioSourceID = 0;
        pushes = 0;
        refusedPushes.clear();
    }

    /** The engine will refuse the push of that number, counted from 0 since the last clear. */
    public static synchronized void refusePush(int number)
    {
        refusedPushes.add(number);
    }

    private static synchronized boolean acceptPush()
    {
        return !refusedPushes.contains(pushes++);
    }

    private static synchronized int createAudioSourceID()
    {
        return nextAudioSourceID++;
    }

    @Implements(value = VR360Activity.class, isInAndroidSdk = false)
    public static class ShadowVR360Activity extends ShadowNativeActivityGlue
    {
        /** No .so files to load. */
        @Implementation
        protected static void __staticInitializer__()
        {
        }

        @Implementation
        protected static void nativeInitializeSingletons(ApplicationParameters applicationParameters)
        {
            record("VR360Activity.nativeInitializeSingletons", applicationParameters);
        }

        @Implementation
        protected static void nativeIncomingCall(boolean call)
        {
            record("VR360Activity.nativeIncomingCall", call);
        }

        @Implementation
        protected static void nativeSetVRHeadsetStatus(boolean hasVRHeadset)
        {
            record("VR360Activity.nativeSetVRHeadsetStatus", hasVRHeadset);
        }
    }

    @Implements(value = FnPLog.class, isInAndroidSdk = false)
    public static class ShadowFnPLog
    {
        /** The engine's logger declines, so android.util.Log prints. */
        @Implementation
        protected static boolean nativeLogMessage(int priority, String tag, String msg)
        {
            record("FnPLog.nativeLogMessage", priority, tag, msg);
            return false;
        }
    }

    @Implements(value = ActionManagerWrapper.class, isInAndroidSdk = false)
    public static class ShadowActionManagerWrapper
    {
        @Implementation
        protected static void postActions(String actions)
        {
            record("ActionManagerWrapper.postActions", actions);
        }
    }

    @Implements(value = AndroidManager.class, isInAndroidSdk = false)
    public static class ShadowAndroidManager
    {
        @Implementation
        protected static void nativeInitialize(AndroidManager mgr)
        {
            record("AndroidManager.nativeInitialize", mgr);
        }

        @Implementation
        protected static void nativeDeinitialize()
        {
            record("AndroidManager.nativeDeinitialize");
        }

        @Implementation
        protected static void nativeBatteryTemperatureChanged()
        {
            record("AndroidManager.nativeBatteryTemperatureChanged");
        }

        @Implementation
        protected static void nativeFnPSCommand(String command, String parameters)
        {
            record("AndroidManager.nativeFnPSCommand", command, parameters);
        }
    }

    @Implements(value = AudioSink.class, isInAndroidSdk = false)
    public static class ShadowAudioSink
    {
        @Implementation
        protected static boolean nativePushAudio(long native_ptr, int index, ByteBuffer buffer, int offset, int len)
        {
            boolean accepted = acceptPush();
            record("AudioSink.nativePushAudio", native_ptr, index, buffer, offset, len, accepted);
            return accepted;
        }

        @Implementation
        protected static void nativeFlushAudio(long native_ptr, int index)
        {
            record("AudioSink.nativeFlushAudio", native_ptr, index);
        }
    }

    @Implements(value = CPPMediaPlayerListener.class, isInAndroidSdk = false)
    public static class ShadowCPPMediaPlayerListener
    {
        @Implementation
        protected static void playerStateChanged(long native_ptr, int playerState)
        {
            record("CPPMediaPlayerListener.playerStateChanged", native_ptr, playerState);
        }

        @Implementation
        protected static void onSeekCompleted(long native_ptr)
        {
            record("CPPMediaPlayerListener.onSeekCompleted", native_ptr);
        }

        @Implementation
        protected static void playbackIsReady(long native_ptr)
        {
            record("CPPMediaPlayerListener.playbackIsReady", native_ptr);
        }

        @Implementation
        protected static void videoSizeChanged(long native_ptr, int width, int height)
        {
            record("CPPMediaPlayerListener.videoSizeChanged", native_ptr, width, height);
        }

        @Implementation
        protected static void wrapperFrameAvailable(long native_ptr, SurfaceTexture st, int nextAvSyncPosition)
        {
            record("CPPMediaPlayerListener.wrapperFrameAvailable", native_ptr, st, nextAvSyncPosition);
        }

        @Implementation
        protected static int nativeCreateAudioSourceID(long native_ptr, int numChannels)
        {
            int id = createAudioSourceID();
            record("CPPMediaPlayerListener.nativeCreateAudioSourceID", native_ptr, numChannels, id);
            return id;
        }

        @Implementation
        protected static void nativeAllAudioSourcesCreated(long native_ptr)
        {
            record("CPPMediaPlayerListener.nativeAllAudioSourcesCreated", native_ptr);
        }
    }

    @Implements(value = FnPNetworkHandler.class, isInAndroidSdk = false)
    public static class ShadowFnPNetworkHandler
    {
        @Implementation
        protected static void nativeOnReportConnectivityChange(String info)
        {
            record("FnPNetworkHandler.nativeOnReportConnectivityChange", info);
        }
    }

    @Implements(value = HTTP_fetcher.class, isInAndroidSdk = false)
    public static class ShadowHTTP_fetcher
    {
        @Implementation
        protected boolean nativeHTTPFetcherReportDownloadCompleted(ByteBuffer c_data)
        {
            record("HTTP_fetcher.nativeHTTPFetcherReportDownloadCompleted", c_data);
            return true;
        }

        @Implementation
        protected boolean nativeHTTPFetcherReportError(ByteBuffer c_data)
        {
            record("HTTP_fetcher.nativeHTTPFetcherReportError", c_data);
            return true;
        }

        @Implementation
        protected boolean nativeHTTPFetcherReportNetworkUnavailable(ByteBuffer c_data)
        {
            record("HTTP_fetcher.nativeHTTPFetcherReportNetworkUnavailable", c_data);
            return true;
        }
    }

    @Implements(value = FnPDownloadManagerWrapper.class, isInAndroidSdk = false)
    public static class ShadowFnPDownloadManagerWrapper
    {
        @Implementation
        protected void nativeCreateNotificationForCompletedDownload(ByteBuffer c_data)
        {
            record("FnPDownloadManagerWrapper.nativeCreateNotificationForCompletedDownload", c_data);
        }

        @Implementation
        protected void nativeOnDownloadCompleted(ByteBuffer c_data)
        {
            record("FnPDownloadManagerWrapper.nativeOnDownloadCompleted", c_data);
        }

        @Implementation
        protected void nativeOnReportError(ByteBuffer c_data, int errorCode, String errorMessage)
        {
            record("FnPDownloadManagerWrapper.nativeOnReportError", c_data, errorCode, errorMessage);
        }

        @Implementation
        protected void nativeOnUpdateDownloadProgress(ByteBuffer c_data, FnPDownloadManager.DownloadInfo info)
        {
            record("FnPDownloadManagerWrapper.nativeOnUpdateDownloadProgress", c_data, info);
        }

        @Implementation
        protected boolean nativeShouldDelayDownloadCheck(ByteBuffer c_data)
        {
            record("FnPDownloadManagerWrapper.nativeShouldDelayDownloadCheck", c_data);
            return false;
        }
    }

    /** The engine's product keys: those of the last "GooglePurchaseManager.productKeys" entry. */
    public static void setProductKeys(String... keys)
    {
        record("GooglePurchaseManager.productKeys", (Object[]) keys);
    }

    @Implements(value = GooglePurchaseManager.class, isInAndroidSdk = false)
    public static class ShadowGooglePurchaseManager
    {
        @Implementation
        protected void nativeOnPurchaseUpdated(String sku)
        {
            record("GooglePurchaseManager.nativeOnPurchaseUpdated", sku);
        }

        @Implementation
        protected List<String> nativeGetAllKeys()
        {
            record("GooglePurchaseManager.nativeGetAllKeys");
            Call keys = last("GooglePurchaseManager.productKeys");
            if (keys == null)
            {
                return null;
            }
            List<String> result = new ArrayList<>();
            for (Object key : keys.args)
            {
                result.add((String) key);
            }
            return result;
        }
    }

    @Implements(value = APKXHelperProxy.class, isInAndroidSdk = false)
    public static class ShadowAPKXHelperProxy
    {
        @Implementation
        protected void nativeOnReportError(long nativeInstance, int error, String message)
        {
            record("APKXHelperProxy.nativeOnReportError", nativeInstance, error, message);
        }

        @Implementation
        protected void nativeOnDownloadCompleted(long nativeInstance)
        {
            record("APKXHelperProxy.nativeOnDownloadCompleted", nativeInstance);
        }

        @Implementation
        protected void nativeOnUpdateDownloadProgress(long nativeInstance, DownloadProgressInfo info)
        {
            record("APKXHelperProxy.nativeOnUpdateDownloadProgress", nativeInstance, info);
        }
    }
}
