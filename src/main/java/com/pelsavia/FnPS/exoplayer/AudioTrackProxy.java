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
		mySource = null;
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
		
		// Only a time-source proxy writes to the platform track; its return value is ignored.
		if (isTimeSource){
			super.handleBuffer(buffer, offset, size, presentationTimeUs);
		}
		
		// Every buffer reaches the sink, whether or not the platform track also played it.
		mySource.push(buffer, offset, size);
		
		// Always reports the whole buffer as consumed, so the renderer never holds it back for a
		// retry.
		return AudioTrack.RESULT_BUFFER_CONSUMED;
	}
}
