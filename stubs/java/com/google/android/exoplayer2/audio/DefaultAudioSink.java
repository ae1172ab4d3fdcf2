/*
 * Stand-in for ExoPlayer 2, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (media loaded from
 * a file or http, tracks read with the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer2.audio;

import com.google.android.exoplayer2.PlaybackParameters;

import java.nio.ByteBuffer;

/**
 * Runs each buffer through its AudioProcessors in turn, then plays what comes out on the
 * device's output, a device that takes it whole.
 */
public final class DefaultAudioSink implements AudioSink
{
    public interface AudioProcessorChain
    {
        AudioProcessor[] getAudioProcessors();

        PlaybackParameters applyPlaybackParameters(PlaybackParameters playbackParameters);

        long getMediaDuration(long playoutDuration);

        long getSkippedOutputFrameCount();
    }

    private final AudioProcessor[] audioProcessors;
    private boolean configured;
    private float volume = 1f;

    public DefaultAudioSink(AudioCapabilities audioCapabilities, AudioProcessor[] audioProcessors)
    {
        this.audioProcessors = audioProcessors;
    }

    @Override
    public void configure(int inputEncoding, int inputChannelCount, int inputSampleRate) throws AudioProcessor.UnhandledFormatException
    {
        int sampleRate = inputSampleRate;
        int channelCount = inputChannelCount;
        int encoding = inputEncoding;
        for (AudioProcessor processor : audioProcessors)
        {
            processor.configure(sampleRate, channelCount, encoding);
            if (processor.isActive())
            {
                sampleRate = processor.getOutputSampleRateHz();
                channelCount = processor.getOutputChannelCount();
                encoding = processor.getOutputEncoding();
            }
        }
        configured = true;
        flush();
    }

    @Override
    public boolean handleBuffer(ByteBuffer buffer, long presentationTimeUs)
    {
        ByteBuffer input = buffer;
        for (AudioProcessor processor : audioProcessors)
        {
            if (!processor.isActive())
            {
                continue;
            }
            processor.queueInput(input);
            if (input.hasRemaining())
            {
                return false;
            }
            input = processor.getOutput();
        }
        input.position(input.limit());
        return true;
    }

    @Override
    public void setVolume(float volume)
    {
        this.volume = volume;
    }

    @Override
    public void flush()
    {
        if (!configured)
        {
            return;
        }
        for (AudioProcessor processor : audioProcessors)
        {
            if (processor.isActive())
            {
                processor.flush();
            }
        }
    }
}
