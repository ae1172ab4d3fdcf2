/*
 * Decodes audio with MediaCodec as ExoPlayer's audio track renderer, but passes each decoded
 * output buffer to the AudioTrackProxy it creates in its constructor rather than to a platform
 * AudioTrack. processOutputBuffer counts a buffer as released only when the proxy's result has the
 * consumed flag set; otherwise the renderer keeps the buffer and offers it again.
 * getAudioTrackProxy gives callers access to that proxy.
 */
package com.pelsavia.FnPS.exoplayer;

import android.media.MediaCodec;
import android.os.Handler;

import com.google.android.exoplayer.ExoPlaybackException;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.audio.AudioTrack;
import com.google.android.exoplayer.drm.DrmSessionManager;

import java.nio.ByteBuffer;

/**
 * MediaCodec audio renderer whose decoded output goes to its own AudioTrackProxy. The proxy is a
 * time source only where the renderer is.
 */
public class MediaCodecAudioProxy extends MediaCodecAudioTrackRenderer {

	private final AudioTrackProxy audioTrackProxy;

	public MediaCodecAudioProxy(SampleSource source) {
		this(source, null, true, null, null);
	}

	public MediaCodecAudioProxy(SampleSource source, DrmSessionManager drmSessionManager,
			boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
		super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
		// The time-source flag is read only once, here, after super() has finished building the
		// renderer.
		audioTrackProxy = new AudioTrackProxy(isTimeSource());
	}

	public AudioTrackProxy getAudioTrackProxy() {
		return audioTrackProxy;
	}

	@Override
	protected boolean processOutputBuffer(long positionUs, long elapsedRealtimeUs, MediaCodec codec, ByteBuffer buffer,
			MediaCodec.BufferInfo bufferInfo, int bufferIndex, boolean shouldSkip) throws ExoPlaybackException {
		try {
			// The result is masked with RESULT_BUFFER_CONSUMED, so false leaves the buffer with
			// the codec to be offered again. A WriteException is wrapped in ExoPlaybackException,
			// the only checked type this override may throw.
			return (audioTrackProxy.handleBuffer(buffer, bufferInfo.offset, bufferInfo.size, bufferInfo.presentationTimeUs)
					& AudioTrack.RESULT_BUFFER_CONSUMED) != 0;
		} catch (AudioTrack.WriteException e) {
			throw new ExoPlaybackException(e);
		}
	}
}
