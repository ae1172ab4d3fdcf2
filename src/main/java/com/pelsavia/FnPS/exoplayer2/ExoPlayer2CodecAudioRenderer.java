/*
 * Decodes audio with MediaCodec and, before each decoded buffer goes on through the default
 * handling, stores its presentation time in the wrapper. ExoPlayer2AudioProcessor reads that time
 * to decide whether to push a buffer to its sources. The constructors chain down to the last one,
 * filling null or false for DRM, event and capability arguments. The renderer also fixes the
 * output dequeue timeout at 1000 microseconds.
 */
package com.pelsavia.FnPS.exoplayer2;

import android.content.Context;
import android.media.MediaCodec;
import android.os.Handler;

import com.pelsavia.FnPS.ExoPlayer2Wrapper;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.AudioSink;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

import java.nio.ByteBuffer;

public class ExoPlayer2CodecAudioRenderer extends MediaCodecAudioRenderer
{
    private ExoPlayer2Wrapper exoplayer2wrapper = null;
    private static int DEFAULT_DEQUEUE_BUFFER_TIMEOUT_US = 1000;

    public ExoPlayer2CodecAudioRenderer(ExoPlayer2Wrapper exoplayer2wrapper, Context context, MediaCodecSelector mediaCodecSelector)
    {
        // No DRM manager and no clear-sample playback.
        this(exoplayer2wrapper, context, mediaCodecSelector, null , false);
    }

    public ExoPlayer2CodecAudioRenderer(ExoPlayer2Wrapper exoplayer2wrapper, Context context, MediaCodecSelector mediaCodecSelector, Handler eventHandler, AudioRendererEventListener eventListener)
    {
        this(exoplayer2wrapper, context, mediaCodecSelector, null, false, eventHandler, eventListener);
    }


    public ExoPlayer2CodecAudioRenderer(ExoPlayer2Wrapper exoplayer2wrapper,Context context, MediaCodecSelector mediaCodecSelector, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys)
    {
        this(exoplayer2wrapper, context, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, null, null);
    }

    public ExoPlayer2CodecAudioRenderer(ExoPlayer2Wrapper exoplayer2wrapper, Context context, MediaCodecSelector mediaCodecSelector, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler, AudioRendererEventListener eventListener)
    {
        // The cast picks the AudioCapabilities varargs constructor; an uncast null would match
        // both it and the AudioSink one.
        this(exoplayer2wrapper, context, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener, (AudioCapabilities) null);
    }

    public ExoPlayer2CodecAudioRenderer(ExoPlayer2Wrapper exoplayer2wrapper, Context context, MediaCodecSelector mediaCodecSelector, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler, AudioRendererEventListener eventListener, AudioCapabilities audioCapabilities, AudioProcessor... audioProcessors)
    {
        // Wraps the processors in a DefaultAudioSink, which is where ExoPlayer2AudioProcessor ends
        // up when built by the factory.
        this(exoplayer2wrapper, context, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener, new DefaultAudioSink(audioCapabilities, audioProcessors));
    }

    public ExoPlayer2CodecAudioRenderer(ExoPlayer2Wrapper exoplayer2wrapper, Context context, MediaCodecSelector mediaCodecSelector, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys, Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink)
    {
        super(context, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener, audioSink);
        this.exoplayer2wrapper = exoplayer2wrapper;
    }

    @Override
    public long getDequeueOutputBufferTimeoutUs() {
        // Replaces the base class timeout with a fixed 1000 microseconds.
        return DEFAULT_DEQUEUE_BUFFER_TIMEOUT_US;
    }

    @Override
    public boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec, ByteBuffer buffer, int bufferIndex, int bufferFlags, long bufferPresentationTimeUs, boolean shouldSkip, Format format) throws ExoPlaybackException
    {
        // Recorded before the base class processes the buffer, so the processor compares against
        // this buffer's own time when it sees its data.
        exoplayer2wrapper.setLastAudioPresentationTimeUs(bufferPresentationTimeUs);

        return super.processOutputBuffer(positionUs, elapsedRealtimeUs, codec, buffer, bufferIndex, bufferFlags, bufferPresentationTimeUs, shouldSkip, format);
    }
}
