/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.Surface;

import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;
import com.google.android.exoplayer2.video.VideoListener;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;

/**
 * Loads its media source, reads the tracks with the host's MediaExtractor, then runs a clock while
 * it plays: every tick each audio renderer renders at the clock's position and each video frame
 * that is due goes to the frame metadata listener, until the position reaches the duration.
 */
public class SimpleExoPlayer implements ExoPlayer
{
    private static final long TICK_MS = 10;
    private static final long FRAME_US = 33333;

    private final Handler handler = new Handler(Looper.myLooper());
    private final Context context;
    private final Renderer[] renderers;
    private final CopyOnWriteArraySet<EventListener> listeners = new CopyOnWriteArraySet<>();
    private final CopyOnWriteArraySet<VideoListener> videoListeners = new CopyOnWriteArraySet<>();
    private final Runnable tick = this::tick;
    private VideoFrameMetadataListener frameMetadataListener;
    private Surface surface;
    private Format videoFormat;
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = C.TIME_UNSET;
    private long positionMs;
    private long clockStartMs = -1;
    private long nextFrameUs;

    SimpleExoPlayer(Context context, RenderersFactory renderersFactory)
    {
        this.context = context;
        this.renderers = renderersFactory.createRenderers(handler, null);
    }

    public void addVideoListener(VideoListener listener)
    {
        videoListeners.add(listener);
    }

    public void setVideoFrameMetadataListener(VideoFrameMetadataListener listener)
    {
        frameMetadataListener = listener;
    }

    /** The stand-in sends no analytics beyond the player's own events. */
    public void addAnalyticsListener(AnalyticsListener listener)
    {
    }

    /** The stand-in's media carry no metadata. */
    public void addMetadataOutput(MetadataOutput output)
    {
    }

    public void setVideoSurface(Surface surface)
    {
        // The surface is only kept: nothing is ever drawn to it, whereas ExoPlayer's video
        // renderer draws decoded frames into it.
        this.surface = surface;
    }

    public void setVolume(float volume)
    {
        for (Renderer renderer : renderers)
        {
            if (renderer instanceof MediaCodecAudioRenderer)
            {
                ((MediaCodecAudioRenderer) renderer).setVolume(volume);
            }
        }
    }

    public void prepare(final MediaSource mediaSource)
    {
        setState(STATE_BUFFERING);
        // The source is read and the tracks opened on this looper's thread, where ExoPlayer loads
        // media off the application thread.
        handler.post(() -> {
            try
            {
                mediaSource.prepareSource();
                openTracks(mediaSource.getUri());
            }
            catch (IOException e)
            {
                reportError(ExoPlaybackException.createForSource(e));
                return;
            }
            catch (ExoPlaybackException e)
            {
                reportError(e);
                return;
            }
            // No timeline or tracks event comes before ready here, unlike ExoPlayer, which reports
            // the prepared timeline to its listeners.
            setState(STATE_READY);
        });
    }

    private MediaExtractor open(Uri uri) throws IOException
    {
        MediaExtractor extractor = new MediaExtractor();
        if ("file".equals(uri.getScheme()))
        {
            extractor.setDataSource(uri.getPath());
        }
        else
        {
            extractor.setDataSource(context, uri, null);
        }
        return extractor;
    }

    /** Gives the k-th audio track to the k-th audio renderer; the duration is the longest track's. */
    private void openTracks(Uri uri) throws IOException, ExoPlaybackException
    {
        MediaExtractor probe = open(uri);
        long durationUs = -1;
        int audioRenderer = 0;
        for (int track = 0; track < probe.getTrackCount(); track++)
        {
            MediaFormat format = probe.getTrackFormat(track);
            if (format.containsKey(MediaFormat.KEY_DURATION))
            {
                durationUs = Math.max(durationUs, format.getLong(MediaFormat.KEY_DURATION));
            }
            String mime = format.getString(MediaFormat.KEY_MIME);
            if (mime.startsWith("video/") && videoFormat == null)
            {
                videoFormat = new Format(format);
                for (VideoListener listener : videoListeners)
                {
                    // Rotation is always given as 0 and the pixel ratio as 1, whatever the track
                    // says, where ExoPlayer passes the format's own values.
                    listener.onVideoSizeChanged(videoFormat.width, videoFormat.height, 0, 1f);
                }
            }
            else if (mime.startsWith("audio/"))
            {
                while (audioRenderer < renderers.length && renderers[audioRenderer].getTrackType() != C.TRACK_TYPE_AUDIO)
                {
                    audioRenderer++;
                }
                if (audioRenderer < renderers.length)
                {
                    MediaExtractor reader = open(uri);
                    reader.selectTrack(track);
                    renderers[audioRenderer++].enable(reader, new Format(format));
                }
            }
        }
        probe.release();
        durationMs = durationUs < 0 ? C.TIME_UNSET : durationUs / 1000;
    }

    private void reportError(ExoPlaybackException error)
    {
        for (EventListener listener : listeners)
        {
            listener.onPlayerError(error);
        }
        setState(STATE_IDLE);
    }

    private void setState(int newState)
    {
        state = newState;
        updateClock();
        for (EventListener listener : listeners)
        {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private long clampedPosition(long position)
    {
        return durationMs == C.TIME_UNSET ? Math.max(0, position) : Math.max(0, Math.min(position, durationMs));
    }

    /** Stops or starts the clock as the player may play or not, keeping its position. */
    private void updateClock()
    {
        positionMs = getCurrentPosition();
        boolean running = playWhenReady && state == STATE_READY;
        clockStartMs = running ? SystemClock.elapsedRealtime() : -1;
        handler.removeCallbacks(tick);
        if (running)
        {
            handler.postDelayed(tick, TICK_MS);
        }
    }

    private void tick()
    {
        long positionUs = getCurrentPosition() * 1000;
        try
        {
            for (Renderer renderer : renderers)
            {
                renderer.render(positionUs, SystemClock.elapsedRealtime() * 1000);
            }
        }
        catch (ExoPlaybackException e)
        {
            reportError(e);
            return;
        }
        // Frames are timed at a fixed 33333 µs step, not by the track's sample times as in
        // ExoPlayer; a tick at 100 ms after a seek to 0 reports frames at 0, 33333, 66666 and
        // 99999 µs.
        for (; videoFormat != null && nextFrameUs <= positionUs; nextFrameUs += FRAME_US)
        {
            if (frameMetadataListener != null)
            {
                // Released now, on the clock that System.nanoTime() reads on a device.
                frameMetadataListener.onVideoFrameAboutToBeRendered(nextFrameUs, SystemClock.uptimeNanos(), videoFormat);
            }
        }
        if (durationMs != C.TIME_UNSET && positionUs >= durationMs * 1000)
        {
            setState(STATE_ENDED);
            return;
        }
        handler.postDelayed(tick, TICK_MS);
    }

    @Override
    public void addListener(EventListener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(EventListener listener)
    {
        listeners.remove(listener);
    }

    @Override
    public void setPlayWhenReady(boolean playWhenReady)
    {
        if (this.playWhenReady != playWhenReady)
        {
            this.playWhenReady = playWhenReady;
            setState(state);
        }
    }

    @Override
    public boolean getPlayWhenReady()
    {
        return playWhenReady;
    }

    @Override
    public int getPlaybackState()
    {
        return state;
    }

    @Override
    public long getDuration()
    {
        return durationMs;
    }

    @Override
    public long getCurrentPosition()
    {
        long position = clockStartMs < 0 ? positionMs : positionMs + SystemClock.elapsedRealtime() - clockStartMs;
        return clampedPosition(position);
    }

    /** Buffers at the new position, then is ready there again. */
    @Override
    public void seekTo(long positionMs)
    {
        // A seek before prepare is dropped, while ExoPlayer keeps it as the start position; no
        // position discontinuity is reported either.
        if (state == STATE_IDLE)
        {
            return;
        }
        this.positionMs = clampedPosition(positionMs);
        nextFrameUs = this.positionMs * 1000;
        for (Renderer renderer : renderers)
        {
            if (renderer instanceof MediaCodecAudioRenderer)
            {
                ((MediaCodecAudioRenderer) renderer).resetPosition();
            }
        }
        setState(STATE_BUFFERING);
        handler.post(() -> {
            setState(STATE_READY);
            for (EventListener listener : listeners)
            {
                listener.onSeekProcessed();
            }
        });
    }

    @Override
    public void stop()
    {
        setState(STATE_IDLE);
    }

    @Override
    public void release()
    {
        handler.removeCallbacksAndMessages(null);
        for (Renderer renderer : renderers)
        {
            renderer.disable();
        }
        surface = null;
    }
}
