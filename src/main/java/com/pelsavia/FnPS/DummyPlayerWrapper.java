/*
 * Plays nothing and only mimics a running video player. It reports a fixed video size, and while
 * playing it advances a position clock by 16666 µs on a timer, signalling a frame with the
 * attached SurfaceTexture on each tick. setContentUri must come before initialize. initialize
 * reports READY, and then PLAYING if playWhenReady was already set. setPlayWhenReady starts or
 * stops the clock, and release stops it and reports PRE_INIT. The position is shared between the
 * timer thread and callers, guarded by this object's monitor in the tick, seekTo and
 * getLastPosition.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;

import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public class DummyPlayerWrapper extends PlayerWrapper {

    private Context context;
    private Handler handler;
    private boolean initialized;
    private boolean playWhenReady;
    private boolean isPlaying;
    private Uri          contentUri;

    private ScheduledFuture timer = null;
    private ScheduledThreadPoolExecutor timerThreads = null;

    private SurfaceTexture theSurfaceTexture = null;

    /**
     * At 16666 µs per tick the clock runs about 60 ticks a second; as an int of microseconds it
     * wraps negative after about 2147 seconds.
     */
    private int currentPositionUs = 0; // in us

    // ###################################################################

    public DummyPlayerWrapper(long native_ptr, Context context, Handler handler) {
        super(native_ptr);

        this.context = context;
        this.handler = handler;
        this.initialized = false;
        this.playWhenReady = false;
        this.isPlaying = false;
    }

    @Override
    public boolean isAudioInternal() { return false; }

    // ###################################################################

    @Override
    public boolean initialized() {
        return this.initialized;
    }

    @Override
    public boolean isPlaying() {
        return this.initialized && this.isPlaying;
    }

    // Starts or stops the fake frame clock (one frame every 16666 us)
    protected void updateTimer(boolean timer_enabled) {
        // A start creates a timer only when none exists, and a stop acts only when one does, so
        // repeated calls with the same flag do nothing.
        synchronized (this) {
            if (timer == null) {
                if (timer_enabled) {
                    if (currentPositionUs == 0) {
                        // The size is reported only when starting from position 0, which is the
                        // case after initialize or after a seek to 0.
                        super.onVideoSizeChanged(/*TEST SETTINGS*/3440, 1536);
                    }
                    try {
                        timerThreads = new ScheduledThreadPoolExecutor(10);
                        // With no initial delay, the first tick runs at once and advances the
                        // position before signalling, so the first frame reports 16666.
                        timer = timerThreads.scheduleAtFixedRate(
                            (new Runnable() {
                                public void run() {
                                    synchronized (DummyPlayerWrapper.this) {
                                        currentPositionUs += 16666;
                                    }
                                    onFrameAvailable();
                                }
                            }),
                            0,
                            16666, TimeUnit.MICROSECONDS
                        );
                    } catch (java.lang.Exception e) {
                        // After a failure the timer stays null, so the next enable tries again.
                        FnPLog.v(TAG, "Unable to start the timer");
                    }
                }
            } else {
                if (!timer_enabled) {
                    // cancel(false) does not interrupt a tick that is already running, so one last
                    // frame may still arrive after the stop.
                    timer.cancel(false);
                    timer = null;
                    // The clock's threads end with it.
                    timerThreads.shutdown();
                }
            }
        }
    }

    @Override
    public void setContentUri(Uri contentUri) {
        // The URI is only stored; no media is opened.
        if (this.initialized)
            throw new IllegalStateException("Can't set URI on already initialized player");
        FnPLog.v(TAG, "setContentUri " + contentUri.toString());
        this.contentUri = contentUri;
    }

    @Override
    public void initialize() {
        if (this.initialized)
            throw new IllegalStateException("Already initialized");

        // The position and clock are reset first, so a player initialized again after release
        // starts from 0.
        this.currentPositionUs = 0;
        updateTimer(false);
        this.isPlaying = false;
        this.initialized = true;
        super.onPlayerStateChanged(PLAYER_STATE_READY);

        if (this.playWhenReady) {
            this.isPlaying = true;
            updateTimer(true);
            super.onPlayerStateChanged(PLAYER_STATE_PLAYING);
        }
    }

    @Override
    public void attachToSurface(SurfaceTexture st) {
        // Ticks pass whatever surface is attached at that moment, so after detach they pass null.
        this.theSurfaceTexture = st;
    }

    @Override
    public void detachFromSurface() {
        this.theSurfaceTexture = null;
    }

    @Override
    public void setPlayWhenReady(boolean value) {
        // Before initialize, this only records the flag, and initialize acts on it later.
        this.playWhenReady = value;
        if (this.initialized()) {
            if (this.isPlaying()) {
                if (!this.playWhenReady) {
                    this.isPlaying = false;
                    updateTimer(false);
                    super.onPlayerStateChanged(PLAYER_STATE_READY);
                }
            } else {
                if (this.playWhenReady) {
                    this.isPlaying = true;
                    updateTimer(true);
                    super.onPlayerStateChanged(PLAYER_STATE_PLAYING);
                }
            }
        }
    }

    @Override
    public boolean getPlayWhenReady() {
        return this.playWhenReady;
    }

    @Override
    public synchronized void seekTo(int positionMs) {
        if (this.initialized()) {
            // Milliseconds are converted to microseconds, for example 1500 becomes 1,500,000.
            // Values above 2,147,483 ms overflow the int.
            currentPositionUs = positionMs * 1000;

            super.onSeekCompleted();
        }
    }

    @Override
    public int getCurrentPosition() {
        if (!this.initialized()) {
            return 0;
        } else {
            // The value is in microseconds, the same unit the frame callbacks report.
            return currentPositionUs;
        }
    }

    @Override
    public synchronized int getLastPosition() {
        if (!this.initialized()) {
            return 0;
        } else {
            return currentPositionUs;
        }
    }

    @Override
    public int update() {
        return getCurrentPosition();
    }

    @Override
    public void release() {
        // PRE_INIT is reported before the clock stops, so a tick may still signal a frame after
        // that state change.
        super.onPlayerStateChanged(PLAYER_STATE_PRE_INIT);

        updateTimer(false);
        this.isPlaying = false;
        this.initialized = false;
    }

    @Override
    public void startMovie() {
        // Starting a movie only reports playback as ready; the clock is driven by setPlayWhenReady
        // and initialize.
        super.onPlaybackIsReady();
    }

    // Called by the timer for every fake frame
    @Override
    public void onFrameAvailable() {
        // The timer's tick path passes the currently attached surface along with the advanced
        // position.
        onFrameAvailable(theSurfaceTexture);
    }

    public void onFrameAvailable(SurfaceTexture st) {
        super.onWrapperFrameAvailable(st, this.getCurrentPosition());
    }

    // ###################################################################

    private static final String TAG = "DPlr";
}
