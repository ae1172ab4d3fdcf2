/*
 * Stand-in for ExoPlayer r1, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (tracks read with
 * the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer;

import java.io.IOException;

/** Renders one track of the player. */
public abstract class TrackRenderer implements ExoPlayer.ExoPlayerComponent
{
    void enable(int track) throws IOException
    {
    }

    void render(long positionUs, long elapsedRealtimeUs) throws ExoPlaybackException
    {
    }

    long getDurationUs()
    {
        return -1;
    }

    void release()
    {
    }

    @Override
    public void handleMessage(int messageType, Object message) throws ExoPlaybackException
    {
    }
}
