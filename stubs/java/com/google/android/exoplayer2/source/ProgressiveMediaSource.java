/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;

import com.google.android.exoplayer2.upstream.DataSource;

public final class ProgressiveMediaSource extends BaseMediaSource
{
    private ProgressiveMediaSource(DataSource.Factory dataSourceFactory, Uri uri)
    {
        super(dataSourceFactory, uri);
    }

    public static final class Factory
    {
        private final DataSource.Factory dataSourceFactory;

        public Factory(DataSource.Factory dataSourceFactory)
        {
            this.dataSourceFactory = dataSourceFactory;
        }

        public ProgressiveMediaSource createMediaSource(Uri uri)
        {
            return new ProgressiveMediaSource(dataSourceFactory, uri);
        }
    }
}
