/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2;

import com.google.android.exoplayer2.source.TrackGroupArray;
import com.google.android.exoplayer2.trackselection.TrackSelectionArray;

public interface Player
{
    int STATE_IDLE = 1;
    int STATE_BUFFERING = 2;
    int STATE_READY = 3;
    int STATE_ENDED = 4;

    interface EventListener
    {
        default void onTimelineChanged(Timeline timeline, Object manifest, int reason)
        {
        }

        default void onTracksChanged(TrackGroupArray trackGroups, TrackSelectionArray trackSelections)
        {
        }

        default void onLoadingChanged(boolean isLoading)
        {
        }

        default void onPlayerStateChanged(boolean playWhenReady, int playbackState)
        {
        }

        default void onRepeatModeChanged(int repeatMode)
        {
        }

        default void onShuffleModeEnabledChanged(boolean shuffleModeEnabled)
        {
        }

        default void onPlayerError(ExoPlaybackException error)
        {
        }

        default void onPositionDiscontinuity(int reason)
        {
        }

        default void onPlaybackParametersChanged(PlaybackParameters playbackParameters)
        {
        }

        default void onSeekProcessed()
        {
        }
    }

    void addListener(EventListener listener);

    void removeListener(EventListener listener);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    long getDuration();

    long getCurrentPosition();

    void seekTo(long positionMs);

    void stop();

    void release();
}
