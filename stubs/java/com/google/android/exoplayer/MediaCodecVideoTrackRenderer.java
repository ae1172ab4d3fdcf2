/*
 * Stand-in for ExoPlayer r1, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (tracks read with
 * the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer;

import android.media.MediaFormat;
import android.os.Handler;
import android.view.Surface;

import com.google.android.exoplayer.drm.DrmSessionManager;

/** Tells its listener the video size from the track's format; frames go to its Surface. */
public class MediaCodecVideoTrackRenderer extends MediaCodecTrackRenderer
{
    public static final int MSG_SET_SURFACE = 1;

    public interface EventListener extends MediaCodecTrackRenderer.EventListener
    {
        void onDroppedFrames(int count, long elapsed);

        void onVideoSizeChanged(int width, int height, float pixelWidthHeightRatio);

        void onDrawnToSurface(Surface surface);
    }

    private final EventListener eventListener;
    private Surface surface;

    public MediaCodecVideoTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager, boolean playClearSamplesWithoutKeys,
            int videoScalingMode, long allowedJoiningTimeMs, SmoothFrameReleaseTimeHelper frameReleaseTimeHelper,
            Handler eventHandler, EventListener eventListener, int maxDroppedFrameCountToNotify)
    {
        super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
        this.eventListener = eventListener;
    }

    @Override
    void onEnabled()
    {
        if (eventHandler != null && eventListener != null && format.containsKey(MediaFormat.KEY_WIDTH))
        {
            final int width = format.getInteger(MediaFormat.KEY_WIDTH);
            final int height = format.getInteger(MediaFormat.KEY_HEIGHT);
            eventHandler.post(() -> eventListener.onVideoSizeChanged(width, height, 1f));
        }
    }

    @Override
    public void handleMessage(int messageType, Object message)
    {
        if (messageType == MSG_SET_SURFACE)
        {
            surface = (Surface) message;
        }
    }
}
