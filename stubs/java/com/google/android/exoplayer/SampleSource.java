/*
 * Stand-in for ExoPlayer r1, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (tracks read with
 * the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer;

import android.media.MediaExtractor;
import android.media.MediaFormat;

import java.io.IOException;

/** Where the renderers' tracks come from. */
public interface SampleSource
{
    void prepare() throws IOException;

    MediaFormat getTrackFormat(int track);

    /** A reader of that one track, from its start. */
    MediaExtractor openTrack(int track) throws IOException;
}
