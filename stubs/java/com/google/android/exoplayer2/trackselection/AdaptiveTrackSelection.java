/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2.trackselection;

import com.google.android.exoplayer2.upstream.BandwidthMeter;

/** Picks a track by the measured bandwidth; the stand-in's media have one of each. */
public final class AdaptiveTrackSelection
{
    private AdaptiveTrackSelection()
    {
    }

    public static final class Factory implements TrackSelection.Factory
    {
        public Factory(BandwidthMeter bandwidthMeter)
        {
        }
    }
}
