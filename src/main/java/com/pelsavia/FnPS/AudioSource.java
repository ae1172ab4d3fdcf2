package com.pelsavia.FnPS;

/**
 * One stream of audio that a player hands to native code. PlayerWrapper.onNewAudioSource gives it
 * its native ID and the AudioSink it pushes into; AudioSink reads the ID back.
 */
public abstract class AudioSource
{
    public abstract int getSourceID();

    public abstract void initializeSink(int id, AudioSink sink);
}
