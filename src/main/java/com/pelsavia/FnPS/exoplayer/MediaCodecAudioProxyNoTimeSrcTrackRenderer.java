/*
 * Builds a MediaCodecAudioProxy that always reports that it is not a time source. The three
 * shorter constructors chain into the five-argument one and fill missing arguments with null, plus
 * true for playClearSamplesWithoutKeys when no DRM session manager is given. Only the
 * five-argument constructor calls the superclass.
 */
package com.pelsavia.FnPS.exoplayer;

import android.os.Handler;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmSessionManager;

public class MediaCodecAudioProxyNoTimeSrcTrackRenderer extends MediaCodecAudioProxy {

	public MediaCodecAudioProxyNoTimeSrcTrackRenderer(SampleSource source) {
		// Trace: (source) becomes (source, null, true), then (source, null, true, null, null),
		// which reaches super.
		this(source, null, true);
	}

	public MediaCodecAudioProxyNoTimeSrcTrackRenderer(SampleSource source, Handler eventHandler,
			MediaCodecAudioTrackRenderer.EventListener eventListener) {
		this(source, null, true, eventHandler, eventListener);
	}

	public MediaCodecAudioProxyNoTimeSrcTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
			boolean playClearSamplesWithoutKeys)
	{
		this(source, drmSessionManager, playClearSamplesWithoutKeys, null, null);
	}

	public MediaCodecAudioProxyNoTimeSrcTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
			boolean playClearSamplesWithoutKeys, Handler eventHandler, MediaCodecAudioTrackRenderer.EventListener eventListener) {
		super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
	}

	/**
	 * Returns false whatever MediaCodecAudioProxy would report.
	 */
	@Override
	public boolean isTimeSource() {
		return false;
	}


}
