/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;

import java.io.IOException;

/** Media that the player loads from a Uri. */
public interface MediaSource
{
    void addEventListener(Handler handler, MediaSourceEventListener eventListener);

    Uri getUri();

    /** Loads the Uri, telling the listeners that the load started and completed or failed. */
    void prepareSource() throws IOException;
}
