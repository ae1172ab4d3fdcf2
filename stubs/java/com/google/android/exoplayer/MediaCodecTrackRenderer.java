/*
 * Stand-in for ExoPlayer r1, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (tracks read with
 * the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.media.MediaFormat;
import android.os.Handler;

import com.google.android.exoplayer.drm.DrmSessionManager;

import java.io.IOException;

/** A renderer of one track of its SampleSource. */
public abstract class MediaCodecTrackRenderer extends TrackRenderer
{
    public interface EventListener
    {
        void onDecoderInitializationError(DecoderInitializationException e);

        void onCryptoError(MediaCodec.CryptoException e);

        void onDecoderInitialized(String decoderName, long elapsedRealtimeMs, long initializationDurationMs);
    }

    public static class DecoderInitializationException extends Exception
    {
        public final String diagnosticInfo;

        public DecoderInitializationException(String message, Throwable cause, String diagnosticInfo)
        {
            super(message, cause);
            this.diagnosticInfo = diagnosticInfo;
        }
    }

    protected final SampleSource source;
    protected final Handler eventHandler;
    protected MediaFormat format;
    protected int track = -1;

    protected MediaCodecTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
            Handler eventHandler, EventListener eventListener)
    {
        this.source = source;
        this.eventHandler = eventHandler;
    }

    @Override
    void enable(int track) throws IOException
    {
        this.track = track;
        source.prepare();
        format = source.getTrackFormat(track);
        onEnabled();
    }

    void onEnabled() throws IOException
    {
    }

    @Override
    long getDurationUs()
    {
        return format != null && format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : -1;
    }
}
