/*
 * Supplies ExoPlayer with the custom audio chain for a given wrapper and set of track IDs.
 * buildAudioProcessors returns a single new ExoPlayer2AudioProcessor on each call.
 * buildAudioRenderers puts ExoPlayer2CodecAudioRenderer, carrying those processors, into the list
 * with a 3000 ms render time limit. Unless extensions are off, it then loads the Opus, FLAC and
 * FFmpeg renderers by reflection, skipping any whose class is absent. Those extension renderers
 * get the same processors.
 */
package com.pelsavia.FnPS.exoplayer2;

import android.content.Context;
import android.os.Handler;

import com.pelsavia.FnPS.ExoPlayer2Wrapper;
import com.google.android.exoplayer2.DefaultRenderersFactory;
import com.google.android.exoplayer2.Renderer;
import com.google.android.exoplayer2.audio.AudioCapabilities;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.AudioRendererEventListener;
import com.google.android.exoplayer2.drm.DrmSessionManager;
import com.google.android.exoplayer2.drm.FrameworkMediaCrypto;
import com.google.android.exoplayer2.mediacodec.MediaCodecSelector;
import com.google.android.exoplayer2.util.Log;

import java.lang.reflect.Constructor;
import java.util.ArrayList;

public class ExoPlayer2RenderersFactory extends DefaultRenderersFactory
{
    private ExoPlayer2Wrapper exoplayer2wrapper = null;
    private int [] trackIDs;

    /**
     * Render time limit in milliseconds given to the codec renderer.
     */
    private static int DEFAULT_RENDER_TIME_LIMIT_MS = 3000;

    public ExoPlayer2RenderersFactory(Context context, ExoPlayer2Wrapper exoplayer2wrapper, int [] audioTrackIDs)
    {
        super(context);
        trackIDs = audioTrackIDs;
        this.exoplayer2wrapper = exoplayer2wrapper;
    }

    @Override
    public AudioProcessor[] buildAudioProcessors()
    {
        return new AudioProcessor[]{ new ExoPlayer2AudioProcessor(exoplayer2wrapper, trackIDs)};
    }

    // Copied from default factory, we just change the audio renderer
    @Override
    public void buildAudioRenderers(Context context, @DefaultRenderersFactory.ExtensionRendererMode int extensionRendererMode, MediaCodecSelector mediaCodecSelector, DrmSessionManager<FrameworkMediaCrypto> drmSessionManager, boolean playClearSamplesWithoutKeys, AudioProcessor[] audioProcessors, Handler eventHandler, AudioRendererEventListener eventListener, ArrayList<Renderer> out) {
        Renderer renderer = new ExoPlayer2CodecAudioRenderer(exoplayer2wrapper, context, mediaCodecSelector, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener, AudioCapabilities.getCapabilities(context), audioProcessors);
        ((ExoPlayer2CodecAudioRenderer)renderer).experimental_setRenderTimeLimitMs(DEFAULT_RENDER_TIME_LIMIT_MS);

        out.add(renderer);
        if (extensionRendererMode != EXTENSION_RENDERER_MODE_OFF) {
            // Example with an empty list: after the codec renderer the size is 1, so extensions go
            // after it at index 1; in prefer mode the index drops to 0 and they go before it.
            int extensionRendererIndex = out.size();
            if (extensionRendererMode == EXTENSION_RENDERER_MODE_PREFER) {
                --extensionRendererIndex;
            }
            try {
                Class<?> clazz = Class.forName("com.google.android.exoplayer2.ext.opus.LibopusAudioRenderer");
                Constructor<?> constructor = clazz.getConstructor(Handler.class, AudioRendererEventListener.class, AudioProcessor[].class);
                renderer = (Renderer)constructor.newInstance(eventHandler, eventListener, audioProcessors);
                // The index moves up so the next extension lands after this one and the order
                // stays Opus, FLAC, FFmpeg.
                out.add(extensionRendererIndex++, renderer);
                Log.i("DefaultRenderersFactory", "Loaded LibopusAudioRenderer.");
            }catch (ClassNotFoundException e) {
            } catch (Exception e) {
                // Only a missing class is ignored; any other failure to build an extension that is
                // present stops renderer creation.
                throw new RuntimeException("Error instantiating Opus extension", e);
            }

            try {
                Class<?> clazz = Class.forName("com.google.android.exoplayer2.ext.flac.LibflacAudioRenderer");
                Constructor<?> constructor = clazz.getConstructor(Handler.class, AudioRendererEventListener.class, AudioProcessor[].class);
                renderer = (Renderer)constructor.newInstance(eventHandler, eventListener, audioProcessors);
                out.add(extensionRendererIndex++, renderer);
                Log.i("DefaultRenderersFactory", "Loaded LibflacAudioRenderer.");
            }catch (ClassNotFoundException e) {
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating FLAC extension", e);
            }

            try {
                Class<?> clazz = Class.forName("com.google.android.exoplayer2.ext.ffmpeg.FfmpegAudioRenderer");
                Constructor<?> constructor = clazz.getConstructor(Handler.class, AudioRendererEventListener.class, AudioProcessor[].class);
                renderer = (Renderer)constructor.newInstance(eventHandler, eventListener, audioProcessors);
                // The index is not advanced after FFmpeg, the last extension tried.
                out.add(extensionRendererIndex, renderer);
                Log.i("DefaultRenderersFactory", "Loaded FfmpegAudioRenderer.");
            }catch (ClassNotFoundException e) {
            } catch (Exception e) {
                throw new RuntimeException("Error instantiating FFmpeg extension", e);
            }

        }
    }
}
