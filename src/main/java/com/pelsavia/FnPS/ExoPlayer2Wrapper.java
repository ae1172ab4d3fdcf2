/*
 * Plays a content URI through a SimpleExoPlayer into a SurfaceTexture and reports the wrapper's
 * own player states to the PlayerWrapper base class. setContentUri must come before initialize,
 * which builds the player, prepares a media source picked from the URI's type, and then polls on
 * the handler until ExoPlayer is ready. ExoPlayer callbacks are mapped onto wrapper states through
 * setState, and video frame callbacks fill a queue of presentation times keyed by release time.
 * update() latches the texture and looks up the surface timestamp in that queue to get the current
 * position. It also finishes seeks by playing forward to the target, while reportLoadError runs a
 * short pause and resume with a bounded number of retries.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.text.TextUtils;
import android.view.Surface;

import com.pelsavia.FnPS.exoplayer2.EventLogger;
import com.pelsavia.FnPS.exoplayer2.ExoPlayer2RenderersFactory;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.DefaultLoadControl;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.ExoPlayer;
import com.google.android.exoplayer2.ExoPlayerFactory;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.Timeline;
import com.google.android.exoplayer2.source.MediaSource;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.google.android.exoplayer2.trackselection.AdaptiveTrackSelection;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;
import com.google.android.exoplayer2.upstream.DefaultBandwidthMeter;
import com.google.android.exoplayer2.upstream.DefaultDataSourceFactory;
import com.google.android.exoplayer2.util.TimedValueQueue;
import com.google.android.exoplayer2.util.Util;
import com.google.android.exoplayer2.video.VideoFrameMetadataListener;
import com.google.android.exoplayer2.video.VideoListener;
import com.google.android.exoplayer2.video.VideoRendererEventListener;

import java.io.IOException;

/**
 * Streaming player based on Google ExoPlayer2.
 */
public final class ExoPlayer2Wrapper extends PlayerWrapper implements
        SurfaceTexture.OnFrameAvailableListener,
        Player.EventListener,
        VideoFrameMetadataListener,
        VideoListener,
        VideoRendererEventListener
{

    public static final String TAG = "EPlr2";
    private EventLogger eventLogger;

    /**
     * Null until initialize creates it, and null again after release through setDefaultValues.
     */
    private SimpleExoPlayer player;

    /**
     * The wrapper's copy of the play flag; update() also flips it directly while finishing a seek.
     */
    private boolean playWhenReady;
    /**
     * Last state passed to onPlayerStateChanged; the ready poll in initialize reads it.
     */
    private int exoplayerState;

    /**
     * Real media player state (set thanks to exoplayerState)
     */
    private int mediaplayerState;

    private Uri uri;
    /**
     * Set only by the ready poll in initialize, never by initialize itself.
     */
    private boolean isInitialized;
    /**
     * Set by seekTo and cleared only in setPlayWhenReady, so ExoPlayer state mapping stays off
     * until then.
     */
    private boolean isSeeking;
    /**
     * True from the first ExoPlayer READY during a seek until update() sees a frame at or past the
     * seek target.
     */
    private boolean seekCompleted;
    /**
     * Presentation time in microseconds of the latest displayed frame; values come from
     * presentationTimeUs in the sample queue.
     */
    private int currentTimestamp;
    /**
     * The previous distinct value of currentTimestamp, returned while buffering or seeking.
     */
    private int lastTimestamp;
    private Handler handler;
    /**
     * Milliseconds; 0 when ExoPlayer reports an unknown duration.
     */
    private int mediaDuration;
    private Surface surface;
    private SurfaceTexture surfaceTexture;

    // Used to get the sample timestamps
    private final TimedValueQueue<Long> sampleTimestampQueue;

    /**
     * Contains the last seeked position. Seek parameter is consumed to update this value.
     */
    private int lastSeekPosition;

    /**
     * Initialisation time out in milliseconds !
     */
    public final static int initTimeOut = 60 * 1000;

    // Whether streaming issue is detected, and we'are trying to recover and continue to play the content
    private boolean tryingToRecover;
    /**
     * The count only grows on load errors reported while a resume is pending, so the error state
     * is set on the fourth such report in a row.
     */
    private final static int MAXIMUM_NB_OF_RECOVER_TENTATIVES = 3;
    // Number of tentatives
    private int tryingToRecoverTentativeNb;
    // Reference to the current scheduled tentative runnable
    private Runnable resumeExoPlayerInFlight;
    // The poll that waits for the player to be ready, until release
    private Runnable readyPolling;

    /**
     * Shared by every data source factory and by the adaptive track selection, so both see the
     * same bandwidth estimate.
     */
    private DefaultBandwidthMeter bandwidthMeter;

    /**
     * Reset to 0 by setDefaultValues and otherwise only set and read through its accessors.
     */
    private long lastAudioPresentationTimeUs;

    @Override
    public boolean isAudioInternal() {
        return true;
    }

    /**
     * Puts every per-session field back to its pre-init value; the context, handler, bandwidth
     * meter, event logger and ready poll are left as they are.
     */
    private void setDefaultValues(){
        this.surface = null;
        this.surfaceTexture = null;
        this.player = null;
        this.uri = null;
        this.exoplayerState = ExoPlayer.STATE_IDLE;
        this.mediaplayerState = PLAYER_STATE_PRE_INIT;
        this.playWhenReady = false;
        this.isInitialized = false;
        this.isSeeking = false;
        this.seekCompleted = false;
        this.sampleTimestampQueue.clear();
        this.currentTimestamp = 0;
        this.lastTimestamp = 0;
        this.mediaDuration = 0;
        this.lastSeekPosition = 0;
        this.lastAudioPresentationTimeUs = 0;
        this.tryingToRecover = false;
        this.tryingToRecoverTentativeNb = 0;
        this.resumeExoPlayerInFlight = null;
    }

    /**
     * The sample queue must be created before setDefaultValues runs, since that method clears it.
     */
    public ExoPlayer2Wrapper(final long instanceId, final Context context, final Handler handler){
        super(instanceId);
        this.context = context;
        this.handler = handler;
        this.sampleTimestampQueue = new TimedValueQueue<>();
        this.bandwidthMeter = new DefaultBandwidthMeter.Builder(context).build();
        setDefaultValues();
    }

    /**
     * The base class is told about the new state before mediaplayerState is updated. Reaching
     * READY while playWhenReady is set recurses once, so the base hears READY and then PLAYING.
     */
    private void setState(int newState){
        // Changes other than an error are ignored until initialization has finished, and repeats
        // of the current state are dropped.
        if((!initialized() && newState != PLAYER_STATE_ERROR) || newState == mediaplayerState){
            return;
        }
        super.onPlayerStateChanged(newState);
        mediaplayerState = newState;
        FnPLog.v(TAG, "setState " + PlayerWrapperInterface.Helper.stateToString(mediaplayerState));
        if(player != null
                && mediaplayerState == PLAYER_STATE_READY
                && getPlayWhenReady()){
            FnPLog.v(TAG, "setState -> transitioning from ready to playing");
            setState(PLAYER_STATE_PLAYING);
        }
    }

    /**
     * Used for logging only; any value outside the four ExoPlayer states gives the fallback text.
     */
    public String exoStateToString(int state){
        switch(state){
            case Player.STATE_BUFFERING:
                return "STATE_BUFFERING";
            case Player.STATE_ENDED:
                return "STATE_ENDED";
            case Player.STATE_IDLE:
                return "STATE_IDLE";
            case Player.STATE_READY:
                return "STATE_READY";
        }
        return "<unkown>";
    }

    /**
     * Picks the source factory from Util.inferContentType, so a ".m3u8" path gives HLS and ".mpd"
     * gives DASH. The event logger is attached to each source, so it must already exist, as it
     * does in initialize. Any type outside the four cases throws.
     */
    private MediaSource buildMediaSource(String overrideExtension) {
        DefaultDataSourceFactory dataSourceFactory = new DefaultDataSourceFactory(
                context,
                Util.getUserAgent(context, "FnPS Player"),
                bandwidthMeter
        );
        // An empty override, as initialize passes, infers the type from the URI itself; a
        // non-empty one is treated as a file extension.
        int type = TextUtils.isEmpty(overrideExtension) ? Util.inferContentType(uri) : Util.inferContentType("." + overrideExtension);
        switch (type) {
            case C.TYPE_SS:
                SsMediaSource ssMediaSource = new SsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                ssMediaSource.addEventListener(this.handler, this.eventLogger);
                return ssMediaSource;
            case C.TYPE_DASH:
                DashMediaSource dashMediaSource = new DashMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                dashMediaSource.addEventListener(this.handler, this.eventLogger);
                return dashMediaSource;
            case C.TYPE_HLS:
                HlsMediaSource hlsMediaSource = new HlsMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                hlsMediaSource.addEventListener(this.handler, this.eventLogger);
                return hlsMediaSource;
            case C.TYPE_OTHER:
                ProgressiveMediaSource mediaSource = new ProgressiveMediaSource.Factory(dataSourceFactory).createMediaSource(uri);
                mediaSource.addEventListener(this.handler, this.eventLogger);
                return mediaSource;
            default: {
                throw new IllegalStateException("Unsupported type: " + type);
            }
        }
    }

    @Override
    public synchronized void attachToSurface(final SurfaceTexture texture) {
        // The logged hash is that of the previous Surface, since detachFromSurface has not run
        // yet.
        FnPLog.v(TAG, "Attach to surface " + Integer.toHexString(surface != null ? surface.hashCode() : 0));
        // Detaching also clears surfaceTexture, which is why the argument is stored only after
        // this call.
        detachFromSurface(); // Sets this.surface = null
        this.surfaceTexture = texture;
        if(this.surfaceTexture != null)
            this.surfaceTexture.setOnFrameAvailableListener(this);
        // A texture set before initialize is attached to the new player later, because initialize
        // calls this method again with the stored texture.
        this.surface = new Surface(this.surfaceTexture);
        if (this.player != null) {
            this.player.setVideoSurface(this.surface);
        }
    }

    @Override
    public synchronized void detachFromSurface() {
        FnPLog.v(TAG, "Detach from surface");
        // The player's video surface is cleared before the Surface is released, so the player no
        // longer holds it at release.
        if(this.surfaceTexture != null){
            this.surfaceTexture.setOnFrameAvailableListener(null);
            this.surfaceTexture = null;
        }
        if(this.player != null){
            this.player.setVideoSurface(null);
        }
        if(this.surface != null){
            this.surface.release();
            this.surface = null;
        }
    }

    @Override
    public synchronized void initialize() {
        // A player that is still waiting in the ready poll is non-null, so a second call during
        // that wait also throws.
        if(this.initialized() || this.player != null){
            throw new IllegalStateException("Player is already initialized");
        }
        if(this.uri == null){
            throw new IllegalStateException("Content uri must be set before player initialisation");
        }
        FnPLog.v(TAG, "Initializing the exoplayer");

        FnPLog.v(TAG, "Constructing the exoplayer");
        // If the media information is missing, setState still records the error, because errors
        // pass its initialization guard. Setup then goes on with an empty MediaInfo.
        MediaInfo mediaInfo = getMediaInformation(TAG, uri);
        if(mediaInfo == null){
            setState(PLAYER_STATE_ERROR);
            mediaInfo = new MediaInfo();
        }

        // Adaptive Bit Rate selection
        AdaptiveTrackSelection.Factory adaptiveTrackSelectionFactory = new AdaptiveTrackSelection.Factory(bandwidthMeter);

        // Track selector
        DefaultTrackSelector trackSelector =
                new DefaultTrackSelector(adaptiveTrackSelectionFactory);

        // The renderers get this wrapper and the track IDs from the media information.
        DefaultRenderersFactory renderersFactory = new ExoPlayer2RenderersFactory(context, this, mediaInfo.trackIDs)
                .setExtensionRendererMode(DefaultRenderersFactory.EXTENSION_RENDERER_MODE_ON);

        // Load control factory
        DefaultLoadControl.Builder loadControlBuilder = new DefaultLoadControl.Builder();
        // minBufferMs, maxBufferMs, bufferForPlaybackMs, bufferForPlaybackAfterRebufferMs
        loadControlBuilder.setBufferDurationsMs(50000, 50000, 2500, 5000);

        // Create the player
        this.player = ExoPlayerFactory.newSimpleInstance(
                this.context,
                renderersFactory,
                trackSelector,
                loadControlBuilder.createDefaultLoadControl());
        // This wrapper receives state, video size and frame metadata callbacks; the frame metadata
        // feeds the sample timestamp queue.
        this.player.addListener(this);
        this.player.addVideoListener(this);
        this.player.setVideoFrameMetadataListener(this);

        // Initialize the event logger
        this.eventLogger = new EventLogger(trackSelector, this);
        this.player.addListener(eventLogger);
        this.player.addAnalyticsListener(eventLogger);
        this.player.addMetadataOutput(eventLogger);

        // Prepare the player
        attachToSurface(this.surfaceTexture);
        // The player starts paused and muted; playback is started later through setPlayWhenReady
        // once the wrapper is initialized.
        this.player.setPlayWhenReady(false);
        this.player.setVolume(0.f);
        MediaSource source = buildMediaSource("");
        this.player.prepare(source);

        // Check periodically if ready, give up after the init time out
        final long startTime = System.currentTimeMillis();
        // Runs on the handler every 100 ms until ExoPlayer reports READY, so it gets about 600
        // checks in the 60 s limit.
        readyPolling = new Runnable() {
            @Override
            public void run() {
                int duration = (int)(System.currentTimeMillis() - startTime);
                FnPLog.v(TAG, "Waiting for the exoplayer to be ready, time is : " + Integer.toString(duration) + " ms");
                if(exoplayerState == Player.STATE_READY){
                    FnPLog.v(TAG, "Ready");
                    // An unknown duration (C.TIME_UNSET, as for live streams) becomes 0, and a
                    // known one is kept in milliseconds.
                    mediaDuration = player.getDuration() == C.TIME_UNSET ? 0 : (int)player.getDuration();
                    FnPLog.v(TAG, "Media duration: " + Integer.toString(mediaDuration) + "ms");
                    // This must be set before setState, or the guard in setState would drop the
                    // READY change.
                    isInitialized = true;
                    setState(PLAYER_STATE_READY);
                    return;
                }
                if(duration < initTimeOut){
                    handler.postDelayed(this, 100);
                }else{
                    FnPLog.v(TAG, "Unable to start after " + Integer.toString(duration) + " ms");
                    // On timeout the player stays non-null, so release can still be called.
                    setState(PLAYER_STATE_ERROR);
                }
            }
        };
        // A zero delay queues the first check on the handler instead of running it inline.
        handler.postDelayed(readyPolling, 0);
    }

    @Override
    public int getCurrentPosition(){
        if(!initialized()){
            return 0;
        }
        // After seekTo both timestamps hold the target minus 1 µs, so a seeking player reports
        // that value until real frames arrive.
        return mediaplayerState == PLAYER_STATE_BUFFERING
                || mediaplayerState == PLAYER_STATE_SEEKING
                ? lastTimestamp : currentTimestamp;
    }

    /**
     * Milliseconds, read once by the ready poll; 0 before then and for unknown durations.
     */
    public synchronized int getDuration() {
        return mediaDuration;
    }

    @Override
    public int getLastPosition() {
        if(!initialized()){
            return 0;
        }
        return lastTimestamp;
    }

    /**
     * The clamped seek target in milliseconds, not the raw argument passed to seekTo.
     */
    public int getLastSeekPosition() {
        return lastSeekPosition;
    }

    @Override
    public synchronized boolean getPlayWhenReady(){
        return this.playWhenReady;
    }

    @Override
    public boolean initialized() {
        return isInitialized;
    }

    @Override
    public boolean isPlaying() {
        return mediaplayerState == PLAYER_STATE_PLAYING;
    }

    public boolean isSeeking(){
        return this.isSeeking;
    }

    @Override
    public void onFrameAvailable() {
        onFrameAvailable(this.surfaceTexture);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture surfaceTexture) {
        // The position comes from getCurrentPosition, so it is 0 before initialization.
        super.onWrapperFrameAvailable(surfaceTexture, getCurrentPosition());
    }

    @Override
    public void onLoadingChanged(boolean isLoading) {

    }

    @Override
    public void onPlaybackParametersChanged(PlaybackParameters playbackParameters) {
    }

    @Override
    public void onPlayerError(ExoPlaybackException error) {
        // This works even before initialization, since setState always lets the error state
        // through.
        setState(PLAYER_STATE_ERROR);
        FnPLog.v(TAG, "Decode exception " + error);
        FnPLog.v(TAG, "Decode exception cause " + (error.getCause() != null ? error.getCause() : ""));
        if(error.getCause() != null) {
            error.getCause().printStackTrace();
        }
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int exoPlayerState){
        // Recorded first and in every case, because the ready poll depends on it even while
        // seeking.
        this.exoplayerState = exoPlayerState;

        // While seeking, only the first READY matters: it tells the base the seek is done and lets
        // update() finish it. No state mapping happens in this case.
        if(isSeeking){
            if(!seekCompleted && exoPlayerState == Player.STATE_READY){
                super.onSeekCompleted();
                seekCompleted = true;
            }
            return;
        }

        // This is used by super
        setPlayWhenReady(playWhenReady);

        // Map the ExoPlayer state onto the wrapper state
        switch(exoPlayerState){
            // Before initialization every one of these changes is dropped by setState.
            case Player.STATE_READY:
                setState(PLAYER_STATE_READY);
                break;
            case Player.STATE_BUFFERING:
                setState(PLAYER_STATE_BUFFERING);
                break;
            case Player.STATE_ENDED:
                setState(PLAYER_STATE_COMPLETED);
                break;
            case Player.STATE_IDLE:
                setState(PLAYER_STATE_PRE_INIT);
                break;
        }
    }


    @Override
    public void onPositionDiscontinuity(int reason) {
    }

    @Override
    public void onTimelineChanged(Timeline timeline, Object manifest, int reason) {
    }

    @Override
    public void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections) {

    }

    @Override
    public void onVideoFrameAboutToBeRendered(long presentationTimeUs, long releaseTimeNs, Format format) {
        // Got the video frame timestamp
        if(this.isSeeking && !this.seekCompleted){
            // We don't want samples while seeking
            this.sampleTimestampQueue.clear();
        }
        else{
            // Keys are release times in nanoseconds and values are presentation times in
            // microseconds; update() looks up the key using the surface texture timestamp.
            this.sampleTimestampQueue.add(releaseTimeNs, presentationTimeUs);
        }
    }

    @Override
    public void onRenderedFirstFrame() {

    }

    @Override
    public void onShuffleModeEnabledChanged(boolean shuffleModeEnabled) {
    }

    @Override
    public void onRepeatModeChanged(int repeatMode) {
    }

    @Override
    public void onSeekProcessed() {

    }

    @Override
    public void onSurfaceSizeChanged(int width, int height) {

    }

    @Override
    public synchronized void onVideoSizeChanged(int width, int height, int unappliedRotationDegrees, float pixelWidthHeightRatio) {
        // Only width and height are passed on; rotation and pixel ratio are not.
        super.onVideoSizeChanged(width, height);
    }

    @Override
    public synchronized void release() {
        // A player that is still waiting to be ready, or that timed out, is released too.
        if(!initialized() && this.player == null) {
            // It throws only when there is no player at all, meaning setup never started or
            // release already ran.
            throw new IllegalStateException("Player which is not initialized is being released");
        }
        FnPLog.v(TAG, "Releasing the exoplayer");
        // The poll is cancelled first, so it cannot run against the player that is about to be set
        // to null.
        handler.removeCallbacks(readyPolling);
        if(this.player != null){
            this.player.stop();
            this.player.release();
            this.detachFromSurface();
            this.player.removeListener(this);
        }
        this.setDefaultValues(); // resets this.player = null
        // setDefaultValues has set mediaplayerState to PRE_INIT, and the base is told directly
        // because setState would drop a change on a player that is no longer initialized.
        super.onPlayerStateChanged(this.mediaplayerState);
    }

    public synchronized void reportLoadError(
            IOException exception
    ){
        // Player can run into a brief error during streaming we don't want to stop that
        // -> we are going to pause and resume the ExoPlayer if this happens
        if(this.tryingToRecover){
            // Cancel scheduled resume
            FnPLog.v(TAG, "loadError handler cancelled a previous scheduled resume");
            // A new load error during the 200 ms window drops the pending resume, so only the
            // latest schedule runs.
            if(this.resumeExoPlayerInFlight != null){
                this.handler.removeCallbacks(this.resumeExoPlayerInFlight);
                this.resumeExoPlayerInFlight = null;
            }
            // Here we test to not fall into an infinite loop if we're not able to recover after many tentatives
            tryingToRecoverTentativeNb++;
            // Trace: the first error starts recovery, and later errors inside the window raise the
            // count to 1, then 2, then 3, which ends recovery and sets the error state.
            if(tryingToRecoverTentativeNb >= MAXIMUM_NB_OF_RECOVER_TENTATIVES) {
                FnPLog.v(TAG, "loadError handler has reached a maximum number of retry tentatives, just set an error");
                this.tryingToRecover = false;
                this.tryingToRecoverTentativeNb = 0;
                setState(PLAYER_STATE_ERROR);
                return;
            }
        }
        // Create a new runnable which tries to resume the ExoPlayer
        Runnable resumePlay = new Runnable() {
            @Override
            public void run() {
                FnPLog.v(TAG, "loadError handler trying to recover: resume");
                // setState only notifies the base class here and does not call
                // player.setPlayWhenReady; a successful resume also resets the retry count.
                setState(PLAYER_STATE_PLAYING);
                tryingToRecover = false;
                tryingToRecoverTentativeNb = 0;
                resumeExoPlayerInFlight = null;
            }
        };
        // Start the recover process
        FnPLog.v(TAG, "loadError handler trying to recover: pause");
        this.tryingToRecover = true;
        // Send the pause order, then schedule a resume after 200ms
        setState(PLAYER_STATE_READY);
        // The resume runs 200 ms later on the handler unless another load error cancels it first.
        handler.postDelayed(resumePlay, 200);
        // Store the runnable in case we need it later
        resumeExoPlayerInFlight = resumePlay;
    }

    @Override
    public synchronized void seekTo(int pos){
        if(!initialized()){
            throw new IllegalStateException("Trying to seek in an uninitialized player");
        }
        // The target is clamped to [0, duration] in milliseconds. For example, with a duration of
        // 120000, a pos of 150000 gives 120000 and -5 gives 0, and an unknown duration always
        // gives 0.
        this.lastSeekPosition = this.player.getDuration() == C.TIME_UNSET ? 0 : Math.min(Math.max(0, pos), getDuration());
        // This must come before isSeeking is set, because setPlayWhenReady clears isSeeking.
        setPlayWhenReady(false);
        this.isSeeking = true;
        setState(PLAYER_STATE_SEEKING);
        this.player.seekTo(this.lastSeekPosition); // !! This is going to be ouf of date since ExoPlayer is async !!
        FnPLog.v(TAG, "Seeking to " + Integer.toString(this.lastSeekPosition) + "ms");
        this.sampleTimestampQueue.clear(); // Clear previous sample
        // One microsecond below the target, so update's check fails until a real frame arrives.
        // For example, a 30000 ms target gives 29999999, and 29999999/1000 = 29999 is less than
        // 30000.
        this.currentTimestamp = this.lastSeekPosition*1000 - 1;
        this.lastTimestamp = this.currentTimestamp;
    }

    @Override
    public synchronized void setContentUri(Uri uri){
        if(this.initialized()){
            throw new IllegalStateException("Can't set URI on already initialized player");
        }
        FnPLog.v(TAG, "setContentUri " + uri.toString());
        // The URI is read by initialize and buildMediaSource.
        this.uri = uri;
    }

    // EXOPLAYER2 LOGIC --------------------------------------------------------------------------

    /**
     * Only acts when the playWhenReady flag really changes, and then moves the state between
     * ready/playing and paused accordingly.
     */
    @Override
    public synchronized void setPlayWhenReady(final boolean playWhenReady) {
        // Ignored until the ready poll has marked the wrapper initialized.
        if(!initialized()){
            return;
        }

        this.isSeeking = false;

        if(playWhenReady != this.playWhenReady){
            this.playWhenReady = playWhenReady;
            this.player.setPlayWhenReady(this.playWhenReady);
            // Cleared so that frames queued under the old play flag are not matched by update().
            this.sampleTimestampQueue.clear();
            if(playWhenReady && this.mediaplayerState == PLAYER_STATE_READY){
                setState(PLAYER_STATE_PLAYING);
            }
            else if(!playWhenReady && this.mediaplayerState == PLAYER_STATE_PLAYING){
                setState(PLAYER_STATE_READY);
            }
        }
    }

    public long getLastAudioPresentationTimeUs() {
        return lastAudioPresentationTimeUs;
    }

    public void setLastAudioPresentationTimeUs(long lastAudioPresentationTimeUs) {
        this.lastAudioPresentationTimeUs = lastAudioPresentationTimeUs;
    }

    // -------------------------------------------------------------------------------------------

    @Override
    public synchronized void startMovie() {
        // Only notifies the base class; it does not change the player's play flag.
        super.onPlaybackIsReady();
    }

    @Override
    public int update() {
        // updateTexImage needs the texture's GL context on the calling thread and a non-null
        // surfaceTexture.
        this.surfaceTexture.updateTexImage();
        if(this.sampleTimestampQueue != null && this.sampleTimestampQueue.size() != 0) {
            long timestampSurface = this.surfaceTexture.getTimestamp();
            // pollFloor returns the queued presentation time with the largest release time at or
            // before the surface timestamp, and it drops older entries.
            Long timestampPlayer = this.sampleTimestampQueue.pollFloor(timestampSurface);
            if(timestampPlayer != null){
                // lastTimestamp only changes when a different frame shows, so it always holds the
                // previous distinct frame time.
                int tempTimestamp = (int)(long)timestampPlayer;
                if(this.currentTimestamp != tempTimestamp){
                    this.lastTimestamp = this.currentTimestamp;
                    this.currentTimestamp = tempTimestamp;
                }
            }
        }

        // Seek completed condition within update sequence
        if(this.seekCompleted){
            // Keep playing until the displayed frame reaches the seek position
            if(!this.playWhenReady && this.currentTimestamp/1000 < this.lastSeekPosition){
                this.playWhenReady = true;
                this.player.setPlayWhenReady(true);
            }
            if(this.currentTimestamp/1000 >= this.lastSeekPosition){
                if(this.playWhenReady){
                    this.playWhenReady = false;
                    this.player.setPlayWhenReady(false);
                }
                FnPLog.v(TAG, "SEEK - Video track is ready to play");
                super.onPlaybackIsReady();
                // This is set directly rather than through setState, so the base hears
                // onPlaybackIsReady but no state change.
                mediaplayerState = PLAYER_STATE_READY;
                seekCompleted = false;
            }
        }

        // Returns microseconds, matching getCurrentPosition.
        return getCurrentPosition();
    }
}
