/*
 * Stand-in for ExoPlayer r1, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (tracks read with
 * the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer;

public class ExoPlaybackException extends Exception
{
    public ExoPlaybackException(Throwable cause)
    {
        super(cause);
    }
}
