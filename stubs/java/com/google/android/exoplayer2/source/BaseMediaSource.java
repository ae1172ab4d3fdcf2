/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2.source;

import android.net.Uri;
import android.os.Handler;
import android.util.Pair;

import com.google.android.exoplayer2.upstream.DataSource;

import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CopyOnWriteArrayList;

/** Loads its Uri whole through its DataSource. */
public abstract class BaseMediaSource implements MediaSource
{
    private final DataSource.Factory dataSourceFactory;
    private final Uri uri;
    private final CopyOnWriteArrayList<Pair<Handler, MediaSourceEventListener>> listeners = new CopyOnWriteArrayList<>();

    protected BaseMediaSource(DataSource.Factory dataSourceFactory, Uri uri)
    {
        this.dataSourceFactory = dataSourceFactory;
        this.uri = uri;
    }

    @Override
    public final void addEventListener(Handler handler, MediaSourceEventListener eventListener)
    {
        listeners.add(Pair.create(handler, eventListener));
    }

    @Override
    public final Uri getUri()
    {
        return uri;
    }

    private interface Event
    {
        void send(MediaSourceEventListener listener);
    }

    private void tell(Event event)
    {
        for (Pair<Handler, MediaSourceEventListener> listener : listeners)
        {
            listener.first.post(() -> event.send(listener.second));
        }
    }

    @Override
    public final void prepareSource() throws IOException
    {
        tell(listener -> listener.onLoadStarted(0, new MediaSourceEventListener.LoadEventInfo(uri, 0)));
        long loaded = 0;
        try (InputStream in = dataSourceFactory.createDataSource().open(uri))
        {
            byte[] buffer = new byte[8192];
            for (int count; (count = in.read(buffer)) > 0; )
            {
                loaded += count;
            }
        }
        catch (IOException e)
        {
            final long failedAt = loaded;
            tell(listener -> listener.onLoadError(0, new MediaSourceEventListener.LoadEventInfo(uri, failedAt), e, false));
            throw e;
        }
        final long bytesLoaded = loaded;
        tell(listener -> listener.onLoadCompleted(0, new MediaSourceEventListener.LoadEventInfo(uri, bytesLoaded)));
    }
}
