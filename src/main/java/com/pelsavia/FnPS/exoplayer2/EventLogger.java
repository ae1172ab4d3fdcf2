/*
 * Logs player state changes, errors, processed seeks and media loads under the EPlr2Events tag. It
 * also passes each media load error to the ExoPlayer2Wrapper it was built with, and that wrapper
 * decides whether to pause and resume or to report an error. Naming a playback state int is left
 * to the wrapper's exoStateToString.
 */
package com.pelsavia.FnPS.exoplayer2;

import com.pelsavia.FnPS.ExoPlayer2Wrapper;
import com.pelsavia.FnPS.FnPLog;
import com.google.android.exoplayer2.ExoPlaybackException;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.analytics.AnalyticsListener;
import com.google.android.exoplayer2.metadata.MetadataOutput;
import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.trackselection.DefaultTrackSelector;

import java.io.IOException;

/**
 * Logs the player's and the media sources' events, and hands each media load error to the
 * wrapper, which tries to recover from it.
 */
public class EventLogger implements Player.EventListener, AnalyticsListener, MetadataOutput, MediaSourceEventListener
{
    private static final String TAG = "EPlr2Events";

    private final ExoPlayer2Wrapper exoplayer2wrapper;

    public EventLogger(DefaultTrackSelector trackSelector, ExoPlayer2Wrapper wrapper)
    {
        this.exoplayer2wrapper = wrapper;
    }

    @Override
    public void onPlayerStateChanged(boolean playWhenReady, int playbackState)
    {
        // The state is logged together with playWhenReady, so a paused ready player and a playing
        // one can be told apart in the log.
        FnPLog.d(TAG, "state [" + playWhenReady + ", " + exoplayer2wrapper.exoStateToString(playbackState) + "]");
    }

    @Override
    public void onPlayerError(ExoPlaybackException error)
    {
        FnPLog.e(TAG, "playerFailed " + error);
    }

    @Override
    public void onSeekProcessed()
    {
        FnPLog.d(TAG, "seekProcessed");
    }

    @Override
    public void onLoadStarted(int windowIndex, LoadEventInfo loadEventInfo)
    {
        FnPLog.d(TAG, "loadStarted " + loadEventInfo.uri);
    }

    @Override
    public void onLoadCompleted(int windowIndex, LoadEventInfo loadEventInfo)
    {
        FnPLog.d(TAG, "loadCompleted " + loadEventInfo.uri + " " + loadEventInfo.bytesLoaded + " bytes");
    }

    @Override
    public void onLoadError(int windowIndex, LoadEventInfo loadEventInfo, IOException error, boolean wasCanceled)
    {
        FnPLog.e(TAG, "loadError " + loadEventInfo.uri + " " + error);
        // The error is logged before it is reported. wasCanceled is not checked, so a canceled
        // load reaches the wrapper like any other error.
        exoplayer2wrapper.reportLoadError(error);
    }
}
