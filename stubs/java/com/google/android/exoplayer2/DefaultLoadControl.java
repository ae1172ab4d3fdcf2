/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2;

public class DefaultLoadControl implements LoadControl
{
    final int minBufferMs;
    final int maxBufferMs;

    DefaultLoadControl(int minBufferMs, int maxBufferMs)
    {
        this.minBufferMs = minBufferMs;
        this.maxBufferMs = maxBufferMs;
    }

    public static final class Builder
    {
        private int minBufferMs = 15000;
        private int maxBufferMs = 50000;

        public Builder setBufferDurationsMs(int minBufferMs, int maxBufferMs, int bufferForPlaybackMs, int bufferForPlaybackAfterRebufferMs)
        {
            this.minBufferMs = minBufferMs;
            this.maxBufferMs = maxBufferMs;
            return this;
        }

        public DefaultLoadControl createDefaultLoadControl()
        {
            return new DefaultLoadControl(minBufferMs, maxBufferMs);
        }
    }
}
