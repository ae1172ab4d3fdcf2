/*
 * Splits decoded 16-bit PCM between per-track audio sources while ExoPlayer drives it as an audio
 * processor. configure builds one source per track ID and registers each with the wrapper.
 * queueInput then pushes every input buffer to each source in turn, but only once the last decoded
 * presentation time is close enough to the last seek position. onFlush clears the sinks and
 * onReset drops the sources so the next configure rebuilds them. The processor reports a single
 * output channel and shrinks each output buffer by the input channel count.
 */
package com.pelsavia.FnPS.exoplayer2;

import com.pelsavia.FnPS.AudioSink;
import com.pelsavia.FnPS.AudioSource;
import com.pelsavia.FnPS.ExoPlayer2Wrapper;
import com.pelsavia.FnPS.FnPLog;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.PlaybackParameters;
import com.google.android.exoplayer2.audio.AudioProcessor;
import com.google.android.exoplayer2.audio.BaseAudioProcessor;
import com.google.android.exoplayer2.audio.DefaultAudioSink;

import java.nio.ByteBuffer;

public class ExoPlayer2AudioProcessor extends BaseAudioProcessor
{
    /**
     * Margin in microseconds below the seek position; buffers whose presentation time falls at or
     * under that threshold are consumed without being pushed.
     */
    private static int DESYNC_BUFFER_OFFSET = 33333; // /!\ must be a positive value

    /**
     * One entry per source; the order here fixes the push order in queueInput.
     */
    private int [] trackIDs;
    /**
     * Byte count of the current input buffer, kept between the push loop and the output sizing.
     */
    private int readBytes = 0;
    /**
     * Channel count reported by configure, used to scale the output buffer down to one channel.
     */
    private int inputChannelCount = 1;
    /**
     * Index of the first source that has not yet accepted the current buffer. It goes back to 0
     * once every source has taken it, or when a flush drops the buffer.
     */
    private int lastAudioIndex = 0;
    /**
     * Built once by configure and cleared by onReset.
     */
    private myAudioSource [] sources = null;
    private ExoPlayer2Wrapper exoplayer2wrapper;

    public ExoPlayer2AudioProcessor(ExoPlayer2Wrapper wrapper, int [] audioTrackIDs)
    {
        super();
        encoding = C.ENCODING_PCM_16BIT;
        trackIDs = audioTrackIDs;
        exoplayer2wrapper = wrapper;
    }

    @Override
    public synchronized boolean configure(int sampleRateHz, int channelCount, @C.Encoding int encoding) throws UnhandledFormatException
    {
        if (encoding != C.ENCODING_PCM_16BIT)
            throw new UnhandledFormatException(sampleRateHz, channelCount, encoding);
        FnPLog.v("EPlr2", "Sample rate: "+Integer.toString(sampleRateHz)+" nb channels: "+Integer.toString(channelCount)+" ("+Integer.toString(trackIDs.length)+")");
        inputChannelCount = channelCount;
        // The format is declared with one channel, so the output is mono whatever channelCount is.
        if (!super.setInputFormat(sampleRateHz, 1, encoding))
            return false;
        // Sources are created only on the first configure after construction or reset, so a later
        // format change keeps the sources already registered.
        if (sources == null)
        {
            sources = new myAudioSource[trackIDs.length];
            for (int i = 0; i < sources.length; i++)
            {
                sources[i] = new myAudioSource();
                exoplayer2wrapper.onNewAudioSource(trackIDs[i], sources[i]);
            }
            // Called once, after every track ID has its source.
            exoplayer2wrapper.onAllAudioSourcesCreated();
        }
        return true;
    }

    @Override
    public void onFlush()
    {
        FnPLog.v("EPlr2", "flush");
        // Expects sources to have been built by configure.
        for (int i = 0; i < sources.length; i++)
            sources[i].flush();
        lastAudioIndex = 0;
    }

    @Override
    public void onReset()
    {
        FnPLog.v("EPlr2", "reset");
        sources = null;
        lastAudioIndex = 0;
    }

    @Override
    public void queueInput(ByteBuffer inputBuffer)
    {
        // The full buffer will be consumed
        readBytes = inputBuffer.remaining();
        if (readBytes == 0)
            return;
        boolean audioSourcePushOK = true;

        // Example: a last seek position of 5000 gives a threshold of 5,000,000 - 33,333 =
        // 4,966,667; a buffer timed at 4,900,000 is skipped and one at 4,980,000 is pushed.
        if (exoplayer2wrapper.getLastAudioPresentationTimeUs() > exoplayer2wrapper.getLastSeekPosition() * 1000L - DESYNC_BUFFER_OFFSET)
        {
            // Starting at lastAudioIndex stops a source that already took this buffer from getting
            // it twice.
            for (int i = lastAudioIndex; i < sources.length; i++)
            {
                audioSourcePushOK = sources[i].push(inputBuffer, inputBuffer.position(), readBytes);
                if (!audioSourcePushOK) {
                    // Resume from this source when the same buffer is queued again
                    lastAudioIndex = i;
                    return;
                }
            }
        }
        lastAudioIndex = 0;
        // Example: stereo input of 4096 bytes gives an output limit of 2048; this method writes no
        // sample data into the output.
        final ByteBuffer buffer = replaceOutputBuffer(inputBuffer.capacity() / inputChannelCount);
        buffer.position(readBytes / inputChannelCount);
        buffer.flip();
        // Marks the whole input as consumed.
        inputBuffer.position(inputBuffer.limit());
    }

    /**
     * Pass-through chain: media and playout durations are equal, nothing is skipped, and any
     * requested speed or pitch is replaced by the defaults.
     */
    public static class ExoPlayer2AudioProcessorChain implements DefaultAudioSink.AudioProcessorChain
    {
        private final AudioProcessor[] audioProcessors;

        public ExoPlayer2AudioProcessorChain(AudioProcessor... audioProcessors)
        {
            this.audioProcessors = audioProcessors;
        }

        @Override
        public AudioProcessor[] getAudioProcessors() {
            return audioProcessors;
        }

        @Override
        public long getMediaDuration(long playoutDuration) {
            return playoutDuration;
        }

        @Override
        public long getSkippedOutputFrameCount() {
            return 0;
        }

        @Override
        public PlaybackParameters applyPlaybackParameters(PlaybackParameters playbackParameters) {
            return PlaybackParameters.DEFAULT;
        }
    }

    /**
     * Adapter whose sink and ID are supplied through initializeSink; flush and push need that sink
     * set first.
     */
    class myAudioSource extends AudioSource
    {
        private int fnpsID = -1;
        private AudioSink audioSink = null;

        public myAudioSource() { super(); }

        @Override
        public void initializeSink(int audioSourceID, AudioSink sink)
        {
            // A negative ID is only logged and is still stored.
            if (audioSourceID < 0)
                FnPLog.v("EPlyr2", "Unable to initialize the source ID");
            fnpsID = audioSourceID;
            audioSink = sink;
        }

        public void flush()
        {
            audioSink.flush();
        }

        public boolean push(ByteBuffer inputBuffer, int offset, int count)
        {
            return audioSink.push(inputBuffer, offset, count);
        }

        @Override
        public int getSourceID()
        {
            return fnpsID;
        }
    }
}
