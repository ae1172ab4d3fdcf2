/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2.audio;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

/** One step that audio goes through in the sink. */
public interface AudioProcessor
{
    ByteBuffer EMPTY_BUFFER = ByteBuffer.allocateDirect(0).order(ByteOrder.nativeOrder());

    final class UnhandledFormatException extends Exception
    {
        public UnhandledFormatException(int sampleRateHz, int channelCount, int encoding)
        {
            super("Unhandled format: " + sampleRateHz + " Hz, " + channelCount + " channels in encoding " + encoding);
        }
    }

    /** True when the format differs from the one before; the processor is then flushed. */
    boolean configure(int sampleRateHz, int channelCount, int encoding) throws UnhandledFormatException;

    boolean isActive();

    int getOutputChannelCount();

    int getOutputEncoding();

    int getOutputSampleRateHz();

    /** Takes what it can of the buffer; what is left in it is queued again later. */
    void queueInput(ByteBuffer buffer);

    ByteBuffer getOutput();

    void flush();

    void reset();
}
