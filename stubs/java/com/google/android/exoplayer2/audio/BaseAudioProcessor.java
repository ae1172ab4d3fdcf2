/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.Format;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

public abstract class BaseAudioProcessor implements AudioProcessor
{
    protected int sampleRateHz = Format.NO_VALUE;
    protected int channelCount = Format.NO_VALUE;
    protected int encoding = Format.NO_VALUE;

    private ByteBuffer buffer = EMPTY_BUFFER;
    private ByteBuffer outputBuffer = EMPTY_BUFFER;

    @Override
    public boolean isActive()
    {
        return sampleRateHz != Format.NO_VALUE;
    }

    @Override
    public int getOutputChannelCount()
    {
        return channelCount;
    }

    @Override
    public int getOutputEncoding()
    {
        return encoding;
    }

    @Override
    public int getOutputSampleRateHz()
    {
        return sampleRateHz;
    }

    @Override
    public ByteBuffer getOutput()
    {
        ByteBuffer output = outputBuffer;
        outputBuffer = EMPTY_BUFFER;
        return output;
    }

    @Override
    public final void flush()
    {
        outputBuffer = EMPTY_BUFFER;
        onFlush();
    }

    @Override
    public final void reset()
    {
        flush();
        buffer = EMPTY_BUFFER;
        sampleRateHz = Format.NO_VALUE;
        channelCount = Format.NO_VALUE;
        encoding = Format.NO_VALUE;
        onReset();
    }

    /** Keeps the format, and tells whether it changed. */
    protected final boolean setInputFormat(int sampleRateHz, int channelCount, int encoding)
    {
        if (sampleRateHz == this.sampleRateHz && channelCount == this.channelCount && encoding == this.encoding)
        {
            return false;
        }
        this.sampleRateHz = sampleRateHz;
        this.channelCount = channelCount;
        this.encoding = encoding;
        return true;
    }

    /** A cleared output buffer of at least that many bytes, which getOutput gives next. */
    protected final ByteBuffer replaceOutputBuffer(int count)
    {
        if (buffer.capacity() < count)
        {
            buffer = ByteBuffer.allocateDirect(count).order(ByteOrder.nativeOrder());
        }
        else
        {
            buffer.clear();
        }
        outputBuffer = buffer;
        return buffer;
    }

    protected void onFlush()
    {
    }

    protected void onReset()
    {
    }
}
