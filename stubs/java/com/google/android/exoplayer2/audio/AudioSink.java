/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2.audio;

import java.nio.ByteBuffer;

/** Where a renderer's decoded audio goes. */
public interface AudioSink
{
    void configure(int inputEncoding, int inputChannelCount, int inputSampleRate) throws AudioProcessor.UnhandledFormatException;

    /** True once the buffer is taken whole; false to have it handed again later. */
    boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs);

    void setVolume(float volume);

    void flush();
}
