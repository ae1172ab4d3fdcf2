/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2;

import android.media.MediaFormat;

/** A track's format, as the host's MediaExtractor gives it. */
public final class Format
{
    public static final int NO_VALUE = -1;

    public final String sampleMimeType;
    public final int width;
    public final int height;
    public final int channelCount;
    public final int sampleRate;

    Format(MediaFormat format)
    {
        sampleMimeType = format.getString(MediaFormat.KEY_MIME);
        width = value(format, MediaFormat.KEY_WIDTH);
        height = value(format, MediaFormat.KEY_HEIGHT);
        channelCount = value(format, MediaFormat.KEY_CHANNEL_COUNT);
        sampleRate = value(format, MediaFormat.KEY_SAMPLE_RATE);
    }

    private static int value(MediaFormat format, String key)
    {
        return format.containsKey(key) ? format.getInteger(key) : NO_VALUE;
    }
}
