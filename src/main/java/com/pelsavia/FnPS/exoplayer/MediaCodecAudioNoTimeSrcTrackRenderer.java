/*
 * Decodes audio through the library's MediaCodec audio renderer unchanged, except that it always
 * reports that it is not a time source. Each constructor hands its arguments straight to the
 * matching base constructor, and only the five-argument one also logs the platform SDK level.
 */
package com.pelsavia.FnPS.exoplayer;

import android.os.Handler;

import com.pelsavia.FnPS.FnPLog;
import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.google.android.exoplayer.SampleSource;
import com.google.android.exoplayer.drm.DrmSessionManager;
import com.google.android.exoplayer.util.Util;

public class MediaCodecAudioNoTimeSrcTrackRenderer extends MediaCodecAudioTrackRenderer {


	public MediaCodecAudioNoTimeSrcTrackRenderer(SampleSource source) {
		super(source);
	}

	public MediaCodecAudioNoTimeSrcTrackRenderer(SampleSource source, Handler eventHandler,
			EventListener eventListener) {
		super(source, eventHandler, eventListener);
	}

	public MediaCodecAudioNoTimeSrcTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
			boolean playClearSamplesWithoutKeys) {
		super(source, drmSessionManager, playClearSamplesWithoutKeys);
	}

	public MediaCodecAudioNoTimeSrcTrackRenderer(SampleSource source, DrmSessionManager drmSessionManager,
			boolean playClearSamplesWithoutKeys, Handler eventHandler, EventListener eventListener) {
		super(source, drmSessionManager, playClearSamplesWithoutKeys, eventHandler, eventListener);
		FnPLog.v("Exoplayer", "OS "+Util.SDK_INT);
	}

	/**
	 * Returns false whatever the base renderer would report, so no instance of this class offers
	 * itself as the player's time source.
	 */
	@Override
	public boolean isTimeSource (){
		// force default to be false
		return false;

	}
	


}
