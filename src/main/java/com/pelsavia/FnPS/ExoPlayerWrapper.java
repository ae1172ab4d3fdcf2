/*
 * Wraps an ExoPlayer so that a movie is decoded onto a SurfaceTexture and its state, frames,
 * positions and audio sources are reported through the PlayerWrapper base. setContentUri and
 * attachToSurface come first. initialize then builds the player and its renderers on the owner
 * handler's thread. The first video size change starts a poll that waits for STATE_READY and then
 * sets ready. Until ready is set, setState turns READY and PLAYING into PRE_INIT and
 * onFrameAvailable drops frames. release tears everything down and clears the URI, so the next
 * initialize needs a fresh setContentUri.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaCodec;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.view.Surface;

import com.pelsavia.FnPS.exoplayer.MediaCodecAudioProxy;
import com.pelsavia.FnPS.exoplayer.MediaCodecAudioProxyNoTimeSrcTrackRenderer;
import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.ExoPlayer;
import com.google.android.exoplayer.FrameworkSampleSource;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.MediaCodecTrackRenderer;
import com.google.android.exoplayer.MediaCodecVideoTrackRenderer;
import com.google.android.exoplayer.SmoothFrameReleaseTimeHelper;
import com.google.android.exoplayer.TrackRenderer;
import com.google.android.exoplayer.util.Util;

public class ExoPlayerWrapper extends PlayerWrapper implements ExoPlayer.Listener, MediaCodecVideoTrackRenderer.EventListener {
    /**
     * Upper bound, in whole seconds, for the readiness poll in completeInitialization.
     */
    public static final int initTimeOut = 60;       // Timeout for initialisation in seconds
    private ExoPlayer player;                       // Exoplayer object
    /**
     * The owner's handler; the setup and readiness runnables are posted to it, and the video
     * renderer delivers its events on it.
     */
    private Handler handler;                        // Our request handler
    private Uri uri;                                // URI for source data
    private SurfaceTexture surfaceTexture = null;   // Surface texture
    private Surface surface = null;                 // Surface
    /**
     * Last state reported to the base class; setState uses it to suppress repeated reports, and
     * setPlayWhenReady reads it to pick READY/PLAYING transitions.
     */
    private int previousPlaybackState;              // Last reported playback state
    /**
     * Requested play flag; it is only pushed to ExoPlayer once ready is true, and until then
     * completeInitialization applies it.
     */
    private boolean playingWhenReady = false;        // Set if the movie is to be played as soon as possible
    private boolean releasable = false;             // Do we need to release resources?
    /**
     * Set only by the readiness poll and cleared by initialize and release; it gates frame
     * delivery, position queries and READY/PLAYING reports.
     */
    private boolean ready = false;                  // Our player has a video frame available
    private int lastVideoFramePosition = 0;         // Last position of video frame in microseconds

    /**
     * One slot per audio track, in track order; slot 0 holds the time-source renderer.
     */
    private MediaCodecAudioTrackRenderer[] audioRenderers;
    private MediaCodecVideoTrackRenderer videoRenderer;
    public static final String TAG = "EPlr";        // Log stamp

    /**
     * The handle is passed to the base class; context is the inherited field used by
     * FrameworkSampleSource during initialize.
     */
    public ExoPlayerWrapper(long handle, Context ownerContext, Handler ownerHandler) {
        super(handle);
        context = ownerContext;
        handler = ownerHandler;
        previousPlaybackState = PLAYER_STATE_PRE_INIT;
    }

    @Override
    public synchronized void attachToSurface(SurfaceTexture st) {
        surfaceTexture = st;
    }

    /**
     * Posts a runnable that polls every 100 ms, measured from this call, for up to initTimeOut
     * seconds until the player reaches STATE_READY. Because onVideoSizeChanged calls it, each size
     * change starts another poll.
     */
    public synchronized void completeInitialization() {
        final Runnable r = new Runnable() {
            final long startTime = System.currentTimeMillis();

            @Override
            public void run() {
                synchronized (ExoPlayerWrapper.this) {
                    // Integer division: 59999 ms gives 59 and the poll retries; 60000 ms gives 60
                    // and the poll ends.
                    int seconds = (int) ((System.currentTimeMillis() - startTime) / 1000);
                    if (player == null) {
                        setState(PLAYER_STATE_ERROR);
                    } else {
                        FnPLog.v(TAG, "Waiting for init to be complete - checking player state: " + exoStateToString(player.getPlaybackState()));
                        boolean complete = player.getPlaybackState() == ExoPlayer.STATE_READY;
                        // Each pass toggles play-when-ready off and on, so the player is asked to
                        // start playing while the poll waits.
                        player.setPlayWhenReady(false);             // Stop movie player
                        player.setPlayWhenReady(true);              // Start movie player
                        // Retries while time remains and the player is not ready. Reaching the
                        // limit without STATE_READY reports an error.
                        if (seconds < initTimeOut && !complete) {
                            handler.postDelayed(this, 100);  // Let's try again
                        } else {
                            if (!complete) {
                                FnPLog.v(TAG, "Unable to start after " + Integer.toString(initTimeOut) + " seconds");
                                setState(PLAYER_STATE_ERROR);
                            } else {
                                FnPLog.v(TAG, "Ready");
                                // Replaces the forced play flag with the one the caller requested,
                                // then rewinds to the start before frames are let through.
                                player.setPlayWhenReady(playingWhenReady);
                                seekTo(0);
                                // Must be set before setState, which otherwise turns READY and
                                // PLAYING into PRE_INIT.
                                ready = true;
                                if (playingWhenReady) {
                                    setState(PLAYER_STATE_PLAYING);
                                } else {
                                    setState(PLAYER_STATE_READY);
                                }
                            }
                        }
                    }
                }
            }
        };
        handler.postDelayed(r, 0);
    }

    /**
     * MSG_SET_SURFACE with null detaches the video renderer from its surface. It is blocking so the
     * renderer has let go before the Surface is released.
     */
    @Override
    public synchronized void detachFromSurface() {
        if (player == null) {
            throw new IllegalStateException("Player which is not initialized is being released");
        } else {
            if (surfaceTexture != null) {
                player.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);

                surfaceTexture = null;
                if (surface != null) {
                    surface.release();
                    surface = null;
                }
            }
        }
    }

    /**
     * Turns an ExoPlayer state constant into its name for log lines; any other value gives a
     * placeholder.
     */
    public String exoStateToString(final int state)
    {
        String result;

        switch (state)
        {
            case ExoPlayer.STATE_BUFFERING:
                result = "STATE_BUFFERING";
                break;

            case ExoPlayer.STATE_ENDED:
                result = "STATE_ENDED";
                break;

            case ExoPlayer.STATE_IDLE:
                result = "STATE_IDLE";
                break;

            case ExoPlayer.STATE_PREPARING:
                result = "STATE_PREPARING";
                break;

            case ExoPlayer.STATE_READY:
                result = "STATE_READY";
                break;

            default:
                result = "<unkown>";
                break;
        }

        return result;
    }

    /**
     * Position in microseconds: the player's millisecond position is cast to int and multiplied by
     * 1000, for example 2500 ms gives 2500000. Returns 0 until the player is initialized and
     * ready, or while the duration is unknown.
     */
    @Override
    public int getCurrentPosition()
    {
        return initialized() && ready && player.getDuration() != ExoPlayer.UNKNOWN_TIME ? (int) player.getCurrentPosition()*1000 : 0;
    }


    /**
     * Duration in milliseconds, 0 when unknown. Needs a non-null player, as there is no null
     * check.
     */
    public synchronized int getDuration()
    {
        return player.getDuration() == ExoPlayer.UNKNOWN_TIME ? 0 : (int) player.getDuration();
    }

    /**
     * Microsecond position of the last frame handed on, or of the last seek target; 0 until ready.
     */
    @Override
    public int getLastPosition() {
        return initialized() && ready ? lastVideoFramePosition : 0;
    }

    @Override
    public synchronized boolean getPlayWhenReady() {
        return player.getPlayWhenReady();
    }

    /**
     * Checks that no player exists and that a URI is set, resets the ready state, then does the
     * real setup on the handler thread. Errors found there are reported through setState instead
     * of being thrown to the caller.
     */
    @Override
    public synchronized void initialize()
    {
        if (player != null) {
            throw new IllegalStateException("Player object already initialized");
        } else if (uri == null) {
            throw new IllegalStateException("Content uri must be set before player initialisation");
        } else {
            releasable = true;
            ready = false;
            lastVideoFramePosition = 0;

            final ExoPlayerWrapper that = this;
            final Runnable r = new Runnable() {
                @Override
                public void run() {
                    synchronized (that) {
                        FnPLog.v(TAG, "Initialization is ongoing");

                        // A null result reports an error, but setup still goes on with a default
                        // MediaInfo.
                        MediaInfo mi = getMediaInformation(TAG, uri);

                        if (mi == null) {
                            setState(PLAYER_STATE_ERROR);
                            mi = new MediaInfo();
                        }

                        // One renderer per track, with minimum buffer and rebuffer times of 6000
                        // ms.
                        player = ExoPlayer.Factory.newInstance(mi.numTracks, 6000, 6000);
                        player.setPlayWhenReady(false);
                        playingWhenReady = false;
                        player.addListener(that);

                        FrameworkSampleSource sampleSource = new FrameworkSampleSource(context, uri, null, mi.numTracks);
                        TrackRenderer[] renderers = new TrackRenderer[mi.numTracks];

                        // Audio slots are the track count minus one when there is a video track.
                        // For example, 3 tracks with video at index 1 give 2 audio slots.
                        audioRenderers = new MediaCodecAudioTrackRenderer[mi.numTracks - ( mi.videoTrackIndex >= 0 ? 1 : 0)];

                        // Counts audio tracks so far; it indexes both audioRenderers and
                        // mi.trackIDs, while i indexes renderers by track.
                        int src = 0;

                        for( int i = 0; i < mi.numTracks; ++i) {
                            if(i == mi.videoTrackIndex) { // Video source
                                // No DRM session manager is given. The frame release helper
                                // targets 60 Hz from Lollipop on and 30 Hz below it.
                                if (Util.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                                    videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
                                            null,
                                            true,
                                            MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                                            5000L,
                                            new SmoothFrameReleaseTimeHelper(60, true), // Set this up for 60Hz
                                            handler,
                                            that,
                                            500);
                                } else {
                                    videoRenderer = new MediaCodecVideoTrackRenderer(sampleSource,
                                            null,
                                            true,
                                            MediaCodec.VIDEO_SCALING_MODE_SCALE_TO_FIT,
                                            5000L,
                                            new SmoothFrameReleaseTimeHelper(30, true), // Set this up for 30Hz
                                            handler,
                                            that,
                                            500);
                                }

                                renderers[i] = videoRenderer;
                            } else { // Audio source
                                // Only the first audio track gets the proxy that acts as time
                                // source; later tracks use the variant without one.
                                if (0 == src) {
                                    // We have to ensure that an audio source for the timestamping is immediately provided in the
                                    // list of audio sources
                                    MediaCodecAudioProxy audio = new MediaCodecAudioProxy(sampleSource);
                                    that.onNewAudioSource(mi.trackIDs[src], audio.getAudioTrackProxy().getAudioSource());
                                    audioRenderers[src] = audio;
                                } else {
                                    MediaCodecAudioProxyNoTimeSrcTrackRenderer audio = new MediaCodecAudioProxyNoTimeSrcTrackRenderer(sampleSource);
                                    that.onNewAudioSource(mi.trackIDs[src], audio.getAudioTrackProxy().getAudioSource());
                                    audioRenderers[src] = audio;
                                }

                                renderers[i] = audioRenderers[src];

                                src++;
                            }
                        }

                        // Tells the base class that every audio source has been announced, before
                        // the player is prepared.
                        ExoPlayerWrapper.this.onAllAudioSourcesCreated();

                            player.prepare(renderers);

                        try {
                            // Mute the audio renderers of the player
                            for ( int i = 0; i < src; ++i ) {
                                // MSG_SET_VOLUME with 0.0f mutes each audio renderer; a failure on one
                                // is logged and the rest are still muted.
                                try {
                                    audioRenderers[i].handleMessage(MediaCodecAudioTrackRenderer.MSG_SET_VOLUME, 0.0f);
                                } catch (Exception e) {
                                    FnPLog.v(TAG, "Audio volume exception: " + e);
                                }

                            }
                        } catch (Exception e) {
                            FnPLog.v(TAG, "Audio volume exception: " + e);
                        }

                        // MSG_SET_SURFACE hands this Surface to the video renderer; detachFromSurface
                        // and release undo it.
                        surface = new Surface(surfaceTexture);

                        // This will install the video pipeline
                        player.sendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, surface);
                        FnPLog.v(TAG, "Initialization is over");
                    }
                }
            };

            // Setup runs later on the handler thread, so the player is still null when this method
            // returns.
            handler.postDelayed(r, 0);

        }
    }

    /**
     * True once a player exists and has left IDLE and PREPARING, that is while buffering, ready or
     * ended.
     */
    @Override
    public boolean initialized() {
        return player != null && player.getPlaybackState() != ExoPlayer.STATE_IDLE && player.getPlaybackState() != ExoPlayer.STATE_PREPARING;
    }

    @Override
    public boolean isAudioInternal()
    {
        return true;
    }

    /**
     * Playing means the play flag is on and the player is in STATE_READY; buffering or ended
     * counts as not playing.
     */
    @Override
    public boolean isPlaying()
    {
        return player != null && player.getPlayWhenReady() && player.getPlaybackState() == ExoPlayer.STATE_READY;
    }

    /**
     * Error callbacks only report when a player exists, so late events after release change
     * nothing.
     */
    @Override
    public synchronized void onCryptoError(MediaCodec.CryptoException e) {
        FnPLog.v(TAG, "onCryptoError " + e);
        if (player != null) {
            setState(PLAYER_STATE_ERROR);
        }
    }

    @Override
    public synchronized void onDecoderInitializationError(MediaCodecTrackRenderer.DecoderInitializationException e) {
        setState(PLAYER_STATE_ERROR);
        FnPLog.v(TAG, "Decode exception " + e);
        FnPLog.v(TAG, "Decode exception cause " + (e.getCause() != null ? e.getCause() : ""));
        if(e.getCause() != null) {
            e.getCause().printStackTrace();
        }
        FnPLog.v(TAG, "Decode exception info " + e.diagnosticInfo);
    }

    @Override
    public synchronized void onDecoderInitialized(final String decoderName, final long elapsedRealtimeMs, final long initializationDurationMs) {
        if (player != null) {
            FnPLog.v(TAG, "initialized " + exoStateToString(player.getPlaybackState()));
        }
    }

    @Override
    public synchronized void onDrawnToSurface(Surface surface) {
        // Nothing to do here
    }

    @Override
    public synchronized void onDroppedFrames(int count, long elapsed) {
        // Nothing to do here
    }

    /**
     * Called by the base class; frames that arrive before the poll has set ready are dropped.
     */
    @Override
    public void onFrameAvailable() {
        // Filter frames prelimarily enqueued before our target got ready
        if(ready) {
            // This will be called from some and maybe not the main thread of the movie renderer
            // So the only thing we allow to happen here is to notify the native object about this
            // update.
            onFrameAvailable(surfaceTexture);
        }
    }

    /**
     * Records the current microsecond position for getLastPosition, then hands the frame and a
     * fresh position reading to the base class.
     */
    public void onFrameAvailable(SurfaceTexture st) {
        // This will be called from some and maybe not the main thread of the movie renderer
        // So the only thing we allow to happen here is to notify the native object about this
        // update.

        lastVideoFramePosition = getCurrentPosition();
        super.onWrapperFrameAvailable(st, getCurrentPosition());
    }

    @Override
    public synchronized void onPlayWhenReadyCommitted() {
        // Nothing to do here
    }

    @Override
    public synchronized void onPlayerError(ExoPlaybackException e) {

        FnPLog.v(TAG, "Exception " + e.toString());
        e.printStackTrace();
        if (player != null) {
            setState(PLAYER_STATE_ERROR);
        }
    }

    /**
     * Maps ExoPlayer states to wrapper states. PREPARING is reported as SEEKING. Callbacks after
     * release, when player is null, are ignored.
     */
    @Override
    public synchronized void onPlayerStateChanged(boolean playWhenReady, int playbackState) {
        if ( player == null ) {
            return;
        }

        switch (playbackState) {
            case ExoPlayer.STATE_IDLE:
                setState(PLAYER_STATE_PRE_INIT);
                break;

            case ExoPlayer.STATE_BUFFERING:
                setState(PLAYER_STATE_BUFFERING);
                break;

            case ExoPlayer.STATE_READY:
                setState(PLAYER_STATE_READY);
                break;

            case ExoPlayer.STATE_ENDED:
                setState(PLAYER_STATE_COMPLETED);
                break;

            case ExoPlayer.STATE_PREPARING:
                setState(PLAYER_STATE_SEEKING);
                break;

            default:
                break;
        }
    }

    /**
     * The first frame size is the trigger for the readiness poll, and the size is passed on after
     * the poll has been posted.
     */
    @Override
    public synchronized void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio) {
        completeInitialization();
        super.onVideoSizeChanged(width, height);
    }

    /**
     * Reports PRE_INIT directly, before any checks and without the repeat filter. It still throws
     * if no player exists.
     */
    @Override
    public synchronized void release() {
        releasable = false;
        super.onPlayerStateChanged(PLAYER_STATE_PRE_INIT);

        if (player == null) {
            throw new IllegalStateException("Player which is not initialized is being released");
        }
        else {

            player.stop();

            ready = false;

            player.release();

            // The field is cleared while the local reference finishes teardown, so synchronized
            // callbacks that run after release see null and return early.
            ExoPlayer pl = player;

            player = null;

            // Blocks until the renderer drops the Surface, then the Surface itself is released.
            pl.blockingSendMessage(videoRenderer, MediaCodecVideoTrackRenderer.MSG_SET_SURFACE, null);

            if (surface != null) {
                surface.release();
                surface = null;
            }

            pl.removeListener(ExoPlayerWrapper.this);

            uri = null;

            // Resetting this means the next report is not suppressed as a repeat.
            previousPlaybackState = PLAYER_STATE_PRE_INIT;
        }
    }

    /**
     * Filters and forwards state reports. If the new state is READY and the player already has
     * play-when-ready on, it also reports PLAYING and stores PLAYING. Example: ready is set, the
     * previous state is BUFFERING, and READY comes in with play on. READY is reported, then
     * PLAYING, and previousPlaybackState becomes PLAYING.
     */
    private void setState(int newState) {
        // States 1 and 3 are not reported before the player is ready
        if (!ready && (newState == PLAYER_STATE_READY || newState == PLAYER_STATE_PLAYING)) {
            newState = PLAYER_STATE_PRE_INIT;
        }

        if (newState != previousPlaybackState) {
            super.onPlayerStateChanged(newState);
            String currState = player != null ? "setState (" + exoStateToString(player.getPlaybackState()) + "," + (player.getPlayWhenReady() ? "Play" : "Stop" ) + " when ready) " : "setState ";
            currState += PlayerWrapperInterface.Helper.stateToString(newState);

            if(player != null && newState == PLAYER_STATE_READY && player.getPlayWhenReady()) {
                // The player is to play as soon as it is ready, so switch on immediately
                super.onPlayerStateChanged(PLAYER_STATE_PLAYING);
                newState = PLAYER_STATE_PLAYING;
                currState += "->" + PlayerWrapperInterface.Helper.stateToString(newState);
            }

            FnPLog.v(TAG, currState);

            previousPlaybackState = newState;
        }
    }

    /**
     * Takes a position in milliseconds and does nothing until initialized.
     */
    @Override
    public synchronized void seekTo(int p) {
        if ( initialized() ) {
            // An unknown duration forces a seek to 0. Otherwise the target is clamped to the range
            // from 0 to the duration: -5 gives 0, and 120000 with a 90000 ms duration gives 90000,
            // stored as 90000000 microseconds.
            if (player.getDuration() == ExoPlayer.UNKNOWN_TIME ) {
                p = 0;
            } else {
                p = Math.min(Math.max(0, p), getDuration());
            }
            lastVideoFramePosition = p * 1000;

            long exoPosition = p;

            // Only seeks if the target differs from the player's current position, so seekTo(0) at
            // position 0 reports nothing.
            if (exoPosition != player.getCurrentPosition()) {
                player.seekTo(exoPosition);
                // Completion and a frame at the target position are reported at once, without
                // waiting for the player to finish seeking.
                super.onSeekCompleted();

                super.onWrapperFrameAvailable(surfaceTexture, lastVideoFramePosition);

                // SEEKING goes straight to the base class, so previousPlaybackState keeps its old
                // value.
                if (isPlaying()) {
                    super.onPlayerStateChanged(PLAYER_STATE_SEEKING);
                }
            }
        }
    }

    /**
     * Allowed while no player exists or it is still IDLE or PREPARING; after that it throws.
     */
    @Override
    public synchronized void setContentUri(Uri uri) {
        if (!initialized()) {
            FnPLog.v(TAG, "setContentUri " + uri.toString());
            this.uri = uri;
        } else {
            throw new IllegalStateException("Can't set URI on already initialized player");
        }
    }

    /**
     * Only a change of the flag has any effect. Before ready, the flag is stored for
     * completeInitialization; after ready, it is applied and a READY state becomes PLAYING, or
     * PLAYING becomes READY.
     */
    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        if (playWhenReady != playingWhenReady) {
            playingWhenReady = playWhenReady;
            if (ready) {
                player.setPlayWhenReady(playWhenReady);
                if(playWhenReady) {
                    if(previousPlaybackState == PLAYER_STATE_READY) {
                        setState(PLAYER_STATE_PLAYING);
                    }
                } else {
                    if(previousPlaybackState == PLAYER_STATE_PLAYING) {
                        setState(PLAYER_STATE_READY);
                    }
                }
            }
        }
    }

    @Override
    public synchronized void startMovie()
    {
        setPlayWhenReady(true);
    }

    /**
     * Latches the newest decoded frame into the texture, then returns the microsecond position.
     * SurfaceTexture requires this call on the thread whose GL context owns the texture.
     */
    @Override
    public int update() {
        surfaceTexture.updateTexImage();
        return getCurrentPosition();
    }
}
