/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2;

public final class C
{
    public static final long TIME_UNSET = Long.MIN_VALUE + 1;
    public static final int ENCODING_PCM_16BIT = 2;
    public static final int TRACK_TYPE_AUDIO = 1;

    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    public @interface Encoding
    {
    }

    private C()
    {
    }
}
