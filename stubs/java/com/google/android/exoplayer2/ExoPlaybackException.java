/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2;

import java.io.IOException;

public final class ExoPlaybackException extends Exception
{
    public static final int TYPE_SOURCE = 0;
    public static final int TYPE_RENDERER = 1;

    public final int type;

    private ExoPlaybackException(int type, Throwable cause)
    {
        super(cause);
        this.type = type;
    }

    public static ExoPlaybackException createForSource(IOException cause)
    {
        return new ExoPlaybackException(TYPE_SOURCE, cause);
    }

    public static ExoPlaybackException createForRenderer(Exception cause)
    {
        return new ExoPlaybackException(TYPE_RENDERER, cause);
    }
}
