/*
 * Stand-in for ExoPlayer r1, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (tracks read with
 * the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer;

import android.content.Context;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.net.Uri;

import java.io.IOException;
import java.util.Map;

/** The tracks of a movie, as the host's MediaExtractor reads them. */
public final class FrameworkSampleSource implements SampleSource
{
    private final Context context;
    private final Uri uri;
    private final Map<String, String> headers;
    private MediaFormat[] formats;

    public FrameworkSampleSource(Context context, Uri uri, Map<String, String> headers, int downstreamRendererCount)
    {
        this.context = context;
        this.uri = uri;
        this.headers = headers;
    }

    private MediaExtractor open() throws IOException
    {
        MediaExtractor extractor = new MediaExtractor();
        if ("file".equals(uri.getScheme()))
        {
            extractor.setDataSource(uri.getPath());
        }
        else
        {
            extractor.setDataSource(context, uri, headers);
        }
        return extractor;
    }

    @Override
    public synchronized void prepare() throws IOException
    {
        if (formats != null)
        {
            return;
        }
        MediaExtractor extractor = open();
        MediaFormat[] found = new MediaFormat[extractor.getTrackCount()];
        for (int track = 0; track < found.length; track++)
        {
            found[track] = extractor.getTrackFormat(track);
        }
        extractor.release();
        if (found.length == 0)
        {
            throw new IOException("Cannot read " + uri);
        }
        formats = found;
    }

    @Override
    public MediaFormat getTrackFormat(int track)
    {
        return formats[track];
    }

    @Override
    public MediaExtractor openTrack(int track) throws IOException
    {
        MediaExtractor extractor = open();
        extractor.selectTrack(track);
        return extractor;
    }
}
