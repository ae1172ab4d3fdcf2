package com.pelsavia.FnPS;

import java.nio.ByteBuffer;

// AudioSink = object pushing some sound into audioSource, but NOT managing its internal fps (UNLIKE texture rendering)
public class AudioSink {

    private long native_ptr_ = 0;
    private AudioSource audioSource = null;

    // ###################################################################

    public AudioSink(long native_ptr, AudioSource source) {
        native_ptr_ = native_ptr;
        audioSource = source;
    }

    // ###################################################################

    // Push some data of any size
    public boolean push(ByteBuffer buffer, int offset, int len) {
        int retval = audioSource.getSourceID();
        if (retval >= 0) {
            return nativePushAudio(native_ptr_, retval, buffer, offset, len);
        }

        return false;
    }

    // Pass along any kind of flush order to native
    public void flush() {
        int retval = audioSource.getSourceID();
        if (retval >= 0) {
            nativeFlushAudio(native_ptr_, retval);
        }
    }

    // ###################################################################

    private static native boolean nativePushAudio(long native_ptr, int index, ByteBuffer buffer, int offset, int len);
    private static native void nativeFlushAudio(long native_ptr, int index);
}
