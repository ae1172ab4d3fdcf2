/*
 * Stand-in for ExoPlayer r1, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (tracks read with
 * the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer;

import android.media.MediaCodec;
import android.media.MediaExtractor;
import android.os.Handler;

import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;

import java.io.IOException;
import java.nio.ByteBuffer;

/**
 * Hands its track's samples, as decoded audio, to its output step, which writes them to its
 * AudioTrack. It is the player's time source.
 */
public class MediaCodecAudioTrackRenderer extends MediaCodecTrackRenderer
{
    public static final int MSG_SET_VOLUME = 1;
    private static final int SAMPLE_SIZE = 4096;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener
    {
    }

    private final AudioTrack audioTrack = new AudioTrack();
    private final ByteBuffer sample = ByteBuffer.allocateDirect(SAMPLE_SIZE);
    private MediaExtractor extractor;

    public MediaCodecAudioTrackRenderer(SampleSource source)
    {
        this(source, null, true);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, Handler eventHandler, EventListener eventListener)
    {
        this(source, null, true, eventHandler, eventListener);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys)
    {
        this(source, drmSessionManager, playClearSamplesWithoutKeys, null, null);
    }

    public MediaCodecAudioTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
            Handler eventHandler, EventListener eventListener)
    {
        super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
    }

    public boolean isTimeSource()
    {
        return true;
    }

    @Override
    void onEnabled() throws IOException
    {
        extractor = source.openTrack(track);
    }

    @Override
    void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException
    {
        sample.clear();
        int size = extractor.readSampleData(sample, 0);
        if (size < 0)
        {
            return;
        }
        extractor.advance();
        sample.flip();
        MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
        // The sample goes to the audio track undecoded and is stamped with the player's position,
        // not the sample's own time as the real renderer's decoder output would be; at the end of
        // the track it just returns and never reports the renderer as ended.
        info.set(0, size, positionUs, 0);
        processOutputBuffer(positionUs, elapsedRealtimeUs, null, sample, info, 0, false);
    }

    protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec, ByteBuffer buffer,
            MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip) throws ExoPlaybackException
    {
        try
        {
            return (audioTrack.handleBuffer(buffer, bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs)
                    & AudioTrack.RESULT_BUFFER_CONSUMED) != 0;
        }
        catch (AudioTrack.WriteException e)
        {
            throw new ExoPlaybackException(e);
        }
    }

    @Override
    public void handleMessage(int messageType, Object message)
    {
        if (messageType == MSG_SET_VOLUME)
        {
            audioTrack.setVolume((Float) message);
        }
    }

    @Override
    void release()
    {
        if (extractor != null)
        {
            extractor.release();
            extractor = null;
        }
    }
}
