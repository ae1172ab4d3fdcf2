/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2.upstream;

import android.content.Context;
import android.net.Uri;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/** Files are read from disk, http and https through URLConnection with the user agent. */
public final class DefaultDataSourceFactory implements DataSource.Factory
{
    private final Context context;
    private final String userAgent;

    public DefaultDataSourceFactory(Context context, String userAgent, BandwidthMeter bandwidthMeter)
    {
        this.context = context;
        this.userAgent = userAgent;
    }

    @Override
    public DataSource createDataSource()
    {
        return this::open;
    }

    private InputStream open(Uri uri) throws IOException
    {
        String scheme = uri.getScheme();
        if (scheme == null || "file".equals(scheme))
        {
            return new FileInputStream(uri.getPath());
        }
        if ("content".equals(scheme))
        {
            return context.getContentResolver().openInputStream(uri);
        }
        URLConnection connection = new URL(uri.toString()).openConnection();
        connection.setRequestProperty("User-Agent", userAgent);
        return connection.getInputStream();
    }
}
