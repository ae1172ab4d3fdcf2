/*
 * Stand-in for ExoPlayer r1, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (tracks read with
 * the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import java.io.IOException;
import java.util.concurrent.CopyOnWriteArraySet;
import java.util.concurrent.CountDownLatch;

/**
 * Prepares the renderers' tracks, then runs a clock while it plays: every tick each renderer
 * renders at the clock's position, until the position reaches the duration.
 */
final class ExoPlayerImpl implements ExoPlayer
{
    private static final long TICK_MS = 10;

    /**
     * In this stub all work (enabling tracks in prepare, each 10 ms render tick and message
     * delivery) runs on the looper of the thread that created the player, so nothing happens until
     * that looper runs; ExoPlayer r1 itself prepares and renders on an internal playback thread of
     * its own.
     */
    private final Handler handler = new Handler(Looper.myLooper());
    private final CopyOnWriteArraySet<Listener> listeners = new CopyOnWriteArraySet<>();
    private final Runnable tick = this::tick;
    private TrackRenderer[] renderers = new TrackRenderer[0];
    private int state = STATE_IDLE;
    private boolean playWhenReady;
    private long durationMs = UNKNOWN_TIME;
    private long positionMs;
    private long clockStartMs = -1;

    @Override
    public void prepare(final TrackRenderer... renderers)
    {
        this.renderers = renderers;
        setState(STATE_PREPARING);
        handler.post(() -> {
            long durationUs = -1;
            try
            {
                if (renderers.length == 0)
                {
                    throw new IOException("No track to play");
                }
                for (int track = 0; track < renderers.length; track++)
                {
                    renderers[track].enable(track);
                    durationUs = Math.max(durationUs, renderers[track].getDurationUs());
                }
            }
            catch (IOException e)
            {
                reportError(new ExoPlaybackException(e));
                setState(STATE_IDLE);
                return;
            }
            durationMs = durationUs < 0 ? UNKNOWN_TIME : durationUs / 1000;
            setState(STATE_BUFFERING);
            setState(STATE_READY);
        });
    }

    private void reportError(ExoPlaybackException error)
    {
        for (Listener listener : listeners)
        {
            listener.onPlayerError(error);
        }
    }

    private void setState(int newState)
    {
        state = newState;
        updateClock();
        for (Listener listener : listeners)
        {
            listener.onPlayerStateChanged(playWhenReady, state);
        }
    }

    private long clampedPosition(long position)
    {
        return durationMs == UNKNOWN_TIME ? Math.max(0, position) : Math.max(0, Math.min(position, durationMs));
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
        long position = getCurrentPosition();
        try
        {
            for (TrackRenderer renderer : renderers)
            {
                renderer.render(position * 1000, SystemClock.elapsedRealtime() * 1000);
            }
        }
        catch (ExoPlaybackException e)
        {
            reportError(e);
            setState(STATE_IDLE);
            return;
        }
        if (durationMs != UNKNOWN_TIME && position >= durationMs)
        {
            setState(STATE_ENDED);
            return;
        }
        handler.postDelayed(tick, TICK_MS);
    }

    @Override
    public void addListener(Listener listener)
    {
        listeners.add(listener);
    }

    @Override
    public void removeListener(Listener listener)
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
        for (Listener listener : listeners)
        {
            listener.onPlayWhenReadyCommitted();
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

    @Override
    public void seekTo(long positionMs)
    {
        this.positionMs = clampedPosition(positionMs);
        clockStartMs = clockStartMs < 0 ? -1 : SystemClock.elapsedRealtime();
        handler.post(() -> {
            // Once prepared, a seek buffers at the new position, then the player can play again.
            if (state >= STATE_BUFFERING)
            {
                setState(STATE_BUFFERING);
                setState(STATE_READY);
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
        handler.removeCallbacks(tick);
        for (TrackRenderer renderer : renderers)
        {
            renderer.release();
        }
        renderers = new TrackRenderer[0];
    }

    private void deliver(ExoPlayerComponent target, int messageType, Object message)
    {
        if (target == null)
        {
            return;
        }
        try
        {
            target.handleMessage(messageType, message);
        }
        catch (ExoPlaybackException e)
        {
            reportError(e);
        }
    }

    @Override
    public void sendMessage(ExoPlayerComponent target, int messageType, Object message)
    {
        handler.post(() -> deliver(target, messageType, message));
    }

    @Override
    public void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message)
    {
        if (Looper.myLooper() == handler.getLooper())
        {
            deliver(target, messageType, message);
            return;
        }
        CountDownLatch delivered = new CountDownLatch(1);
        handler.post(() -> {
            deliver(target, messageType, message);
            delivered.countDown();
        });
        try
        {
            delivered.await();
        }
        catch (InterruptedException e)
        {
            Thread.currentThread().interrupt();
        }
    }
}
