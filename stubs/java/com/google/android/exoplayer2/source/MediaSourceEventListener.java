/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import java.io.IOException;

/** Hears a media source's loads. */
public interface MediaSourceEventListener
{
    final class LoadEventInfo
    {
        public final Uri uri;
        public final long bytesLoaded;

        public LoadEventInfo(Uri uri, long bytesLoaded)
        {
            this.uri = uri;
            this.bytesLoaded = bytesLoaded;
        }
    }

    void onLoadStarted(int windowIndex, LoadEventInfo loadEventInfo);

    void onLoadCompleted(int windowIndex, LoadEventInfo loadEventInfo);

    void onLoadError(int windowIndex, LoadEventInfo loadEventInfo, IOException error, boolean wasCanceled);
}
