/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.audio.DefaultAudioSink;
import com.google.android.exoplayer2.audio.MediaCodecAudioRenderer;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;

import java.util.ArrayList;

/** Builds a MediaCodec audio renderer over a DefaultAudioSink with the processors it builds. */
public class DefaultRenderersFactory implements RenderersFactory
{
    public static final int EXTENSION_RENDERER_MODE_OFF = 0;
    public static final int EXTENSION_RENDERER_MODE_ON = 1;
    public static final int EXTENSION_RENDERER_MODE_PREFER = 2;

    public @interface ExtensionRendererMode
    {
    }

    private final Context context;
    private int extensionRendererMode = EXTENSION_RENDERER_MODE_OFF;

    public DefaultRenderersFactory(Context context)
    {
        this.context = context;
    }

    public DefaultRenderersFactory setExtensionRendererMode(@ExtensionRendererMode int extensionRendererMode)
    {
        this.extensionRendererMode = extensionRendererMode;
        return this;
    }

    @Override
    public Renderer[] createRenderers(Handler eventHandler, AudioRendererEventListener audioRendererEventListener)
    {
        ArrayList<Renderer> renderers = new ArrayList<>();
        buildAudioRenderers(context, extensionRendererMode, MediaCodecSelector.DEFAULT, null, false, buildAudioProcessors(),
                eventHandler, audioRendererEventListener, renderers);
        return renderers.toArray(new Renderer[0]);
    }

    protected AudioProcessor[] buildAudioProcessors()
    {
        return new AudioProcessor[0];
    }

    protected void buildAudioRenderers(Context context, @ExtensionRendererMode int extensionRendererMode, MediaCodecSelector mediaCodecSelector,
            DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys, AudioProcessor[] audioProcessors,
            Handler eventHandler, AudioRendererEventListener eventListener, ArrayList<Renderer> out)
    {
        out.add(new MediaCodecAudioRenderer(context, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler,
                eventListener, new DefaultAudioSink(AudioCapabilities.getCapabilities(context), audioProcessors)));
    }
}
