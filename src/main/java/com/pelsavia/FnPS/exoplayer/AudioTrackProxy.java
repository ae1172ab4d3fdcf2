package com.pelsavia.FnPS.exoplayer;

import com.pelsavia.FnPS.AudioSink;
import com.pelsavia.FnPS.AudioSource;
import com.pelsavia.FnPS.FnPLog;
import com.google.android.exoplayer.audio.AudioTrack;

import java.nio.ByteBuffer;

public class AudioTrackProxy extends AudioTrack {

	private myAudioSource mySource;
	private ByteBuffer myDirectBuffer;
	private int allocatedSize;
	private boolean isTimeSource = false;

	public AudioTrackProxy(boolean isTimeSource){
		super();
		mySource = new myAudioSource();
		myDirectBuffer = null;
		allocatedSize = 0;
		this.isTimeSource = isTimeSource;
	}

	class myAudioSource extends AudioSource{

		private int fnpsID = -1;
		private AudioSink audioSink = null;

		@Override
		public int getSourceID() {
			return fnpsID;
		}

		@Override
		public void initializeSink(int id, AudioSink sink) {
			if(id<0){
				FnPLog.v("EPlyr", "Unable to initialize the source ID");
			}
			// A negative ID is only logged; it is still stored and returned by getSourceID().
			fnpsID=id;
			audioSink = sink;
		}

		public void push(ByteBuffer buffer, int offset, int size){
			// Throws NullPointerException if initializeSink() has not been called, since audioSink
			// starts null.
			audioSink.push(buffer,offset,size);
		}

	}

	public AudioSource getAudioSource() {
		return mySource;
	}
	@Override
	public int handleBuffer(ByteBuffer buffer, int offset, int size, long presentationTimeUs) throws WriteException {
		
		// Only a time-source proxy writes to the platform track, and its result, with a part of
		// the buffer left for a retry or a position discontinuity, goes back to the renderer.
		int result = AudioTrack.RESULT_BUFFER_CONSUMED;
		if (isTimeSource){
			result = super.handleBuffer(buffer, offset, size, presentationTimeUs);
		}
		
		// Every buffer reaches the sink once, when the platform track, if any, has taken all of it.
		if ((result & AudioTrack.RESULT_BUFFER_CONSUMED) != 0) {
			mySource.push(buffer, offset, size);
		}
		
		return result;
	}
}
