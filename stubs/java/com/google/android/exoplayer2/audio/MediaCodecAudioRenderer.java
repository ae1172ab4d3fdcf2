/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2.audio;

import android.content.Context;
import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Handler;

import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

import java.nio.ByteBuffer;

/**
 * Hands its track's samples, as 16-bit PCM, to its output step, which gives them to its AudioSink.
 * A sample that the sink does not take whole is handed again at the next render.
 */
public class MediaCodecAudioRenderer implements Renderer
{
    private static final int SAMPLE_SIZE = 4096;

    private final AudioSink audioSink;
    private final ByteBuffer sample = ByteBuffer.allocateDirect(SAMPLE_SIZE);
    private MediaExtractor track;
    private Format format;
    private boolean pending;
    private long presentationTimeUs;
    private long renderTimeLimitMs;

    public MediaCodecAudioRenderer(Context context, MediaCodecSelector mediaCodecSelector, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager,
            boolean playClearSamplesWithoutKeys, Handler eventHandler, AudioRendererEventListener eventListener, AudioSink audioSink)
    {
        this.audioSink = audioSink;
    }

    public void experimental_setRenderTimeLimitMs(long renderTimeLimitMs)
    {
        this.renderTimeLimitMs = renderTimeLimitMs;
    }

    protected long getDequeueOutputBufferTimeoutUs()
    {
        return 0;
    }

    @Override
    public int getTrackType()
    {
        return C.TRACK_TYPE_AUDIO;
    }

    @Override
    public void enable(MediaExtractor track, Format format) throws ExoPlaybackException
    {
        this.track = track;
        this.format = format;
        try
        {
            audioSink.configure(C.ENCODING_PCM_16BIT, format.channelCount, format.sampleRate);
        }
        catch (AudioProcessor.UnhandledFormatException e)
        {
            throw ExoPlaybackException.createForRenderer(e);
        }
    }

    @Override
    public void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException
    {
        if (track == null)
        {
            return;
        }
        if (!pending)
        {
            sample.clear();
            if (track.readSampleData(sample, 0) < 0)
            {
                return;
            }
            track.advance();
            sample.flip();
            presentationTimeUs = positionUs;
            pending = true;
        }
        if (processOutputBuffer(positionUs, elapsedRealtimeUs, null, sample, 0, 0, presentationTimeUs, false, format))
        {
            pending = false;
        }
    }

    /** True when the buffer is done with. */
    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec, ByteBuffer buffer, int bufferIndex,
            int bufferFlags, long bufferPresentationTimeUs, boolean shouldSkip, Format format) throws ExoPlaybackException
    {
        return shouldSkip || audioSink.handleBuffer(buffer, bufferPresentationTimeUs);
    }

    public void setVolume(float volume)
    {
        audioSink.setVolume(volume);
    }

    /** After a seek: the sink drops what it holds, and the next sample is read anew. */
    public void resetPosition()
    {
        audioSink.flush();
        pending = false;
    }

    @Override
    public void disable()
    {
        if (track != null)
        {
            track.release();
            track = null;
        }
    }
}
