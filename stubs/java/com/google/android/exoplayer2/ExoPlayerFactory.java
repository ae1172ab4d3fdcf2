/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2;

import android.content.Context;

import com.google.android.exoplayer2.trackselection.TrackSelector;

public final class ExoPlayerFactory
{
    private ExoPlayerFactory()
    {
    }

    /** The player builds its renderers through the factory and works on this thread's looper. */
    public static SimpleExoPlayer newSimpleInstance(Context context, RenderersFactory renderersFactory, TrackSelector trackSelector,
            LoadControl loadControl)
    {
        return new SimpleExoPlayer(context, renderersFactory);
    }
}
