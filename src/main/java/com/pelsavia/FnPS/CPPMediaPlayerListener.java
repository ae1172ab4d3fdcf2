/*
 * Static native callbacks through which Java players report state, seek completion, readiness,
 * video size, new frames and audio source creation to native code, each tagged with the native_ptr
 * of its native counterpart.
 */
package com.pelsavia.FnPS;

import android.graphics.SurfaceTexture;

public class CPPMediaPlayerListener {
    // Callbacks from the Java players to native code

    public static native void playerStateChanged(long native_ptr, int playerState);
    public static native void onSeekCompleted(long native_ptr);
    public static native void playbackIsReady(long native_ptr);

    public static native void videoSizeChanged(long native_ptr, int width, int height);
    public static native void wrapperFrameAvailable(long native_ptr, SurfaceTexture st, int nextAvSyncPosition);

    public static native int nativeCreateAudioSourceID(long native_ptr, int numChannels);
    public static native void nativeAllAudioSourcesCreated(long native_ptr);
}
