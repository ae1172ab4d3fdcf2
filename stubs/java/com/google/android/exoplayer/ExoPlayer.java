/*
 * Stand-in for ExoPlayer r1, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (tracks read with
 * the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer;

public interface ExoPlayer
{
    int STATE_IDLE = 1;
    int STATE_PREPARING = 2;
    int STATE_BUFFERING = 3;
    int STATE_READY = 4;
    int STATE_ENDED = 5;

    long UNKNOWN_TIME = -1;

    interface Listener
    {
        void onPlayerStateChanged(boolean playWhenReady, int playbackState);

        void onPlayWhenReadyCommitted();

        void onPlayerError(ExoPlaybackException error);
    }

    interface ExoPlayerComponent
    {
        void handleMessage(int messageType, Object message) throws ExoPlaybackException;
    }

    final class Factory
    {
        private Factory()
        {
        }

        /** The player works on the looper of the thread that makes it. */
        public static ExoPlayer newInstance(int rendererCount, int minBufferMs, int minRebufferMs)
        {
            return new ExoPlayerImpl();
        }
    }

    void prepare(TrackRenderer... renderers);

    void addListener(Listener listener);

    void removeListener(Listener listener);

    void setPlayWhenReady(boolean playWhenReady);

    boolean getPlayWhenReady();

    int getPlaybackState();

    long getDuration();

    long getCurrentPosition();

    void seekTo(long positionMs);

    void stop();

    void release();

    void sendMessage(ExoPlayerComponent target, int messageType, Object message);

    void blockingSendMessage(ExoPlayerComponent target, int messageType, Object message);
}
