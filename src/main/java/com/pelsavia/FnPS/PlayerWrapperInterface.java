/*
 * Defines the contract a player implementation exposes: lifecycle (initialize, release,
 * initialized), content selection, attaching to a SurfaceTexture, frame updates, and playback
 * control with seeking and play-when-ready. The integer state codes are the values
 * onPlayerStateChanged can forward, and Helper turns them into readable names for logging.
 */
package com.pelsavia.FnPS;

import android.graphics.SurfaceTexture;
import android.net.Uri;

public interface PlayerWrapperInterface {
    /**
     * State codes run contiguously from 0 to 7, and stateToString has a case for each one.
     */
    int PLAYER_STATE_PRE_INIT = 0;
    int PLAYER_STATE_READY = 1;
    int PLAYER_STATE_ERROR = 2;
    int PLAYER_STATE_PLAYING = 3;
    int PLAYER_STATE_COMPLETED = 4;
    int PLAYER_STATE_BUFFERING = 5;
    int PLAYER_STATE_PAUSED = 6;
    int PLAYER_STATE_SEEKING = 7;

    class Helper {
        /**
         * Any value outside 0 to 7, such as -1 or 8, falls through the switch and returns the
         * "<unkown>" string.
         */
        public static String stateToString(int state)
        {
            switch(state)
            {
                case PLAYER_STATE_PRE_INIT:
                    return "PLAYER_STATE_PRE_INIT";
                case PLAYER_STATE_READY:
                    return "PLAYER_STATE_READY";
                case PLAYER_STATE_ERROR:
                    return "PLAYER_STATE_ERROR";
                case PLAYER_STATE_PLAYING:
                    return "PLAYER_STATE_PLAYING";
                case PLAYER_STATE_COMPLETED:
                    return "PLAYER_STATE_COMPLETED";
                case PLAYER_STATE_BUFFERING:
                    return "PLAYER_STATE_BUFFERING";
                case PLAYER_STATE_PAUSED:
                    return "PLAYER_STATE_PAUSED";
                case PLAYER_STATE_SEEKING:
                    return "PLAYER_STATE_SEEKING";
            }
            return "<unkown>";
        }
    }

    boolean isAudioInternal();

    void initialize();

    void release();

    boolean initialized();

    void setContentUri(Uri uri);

    void startMovie();

    void attachToSurface(SurfaceTexture st);

    void detachFromSurface();

    void onFrameAvailable();

    int update();

    boolean isPlaying();

    int getLastPosition();

    int getCurrentPosition();

    void seekTo(int targetPosition);

    void setPlayWhenReady(boolean shouldBePlaying);

    boolean getPlayWhenReady();
}
