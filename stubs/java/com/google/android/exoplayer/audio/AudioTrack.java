/*
 * Stand-in for ExoPlayer r1, a media player (renderer) that no registry here serves: only the
 * members that the project calls, doing the plain part of the work on the host (tracks read with
 * the host's MediaExtractor, no decoding).
 */
package com.google.android.exoplayer.audio;

import java.nio.ByteBuffer;

/** The platform's audio output, a device: it takes each buffer whole at its volume. */
public class AudioTrack
{
    public static final int RESULT_BUFFER_CONSUMED = 2;

    public static final class WriteException extends Exception
    {
        public WriteException(int errorCode)
        {
            super("AudioTrack write failed: " + errorCode);
        }
    }

    private float volume = 1f;

    public AudioTrack()
    {
    }

    public void setVolume(float volume)
    {
        this.volume = volume;
    }

    public int handleBuffer(ByteBuffer buffer, int offset, int size, long presentationTimeUs) throws WriteException
    {
        return RESULT_BUFFER_CONSUMED;
    }
}
