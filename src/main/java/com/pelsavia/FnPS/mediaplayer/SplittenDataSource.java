/*
 * Adapts SplittenFileInputStream to MediaDataSource, whether given an open stream or built from a
 * name and flag. readAt clamps each read to the stream's length and positions the stream first.
 * Once close() has run, later reads return -1.
 */
package com.pelsavia.FnPS.mediaplayer;

import android.media.MediaDataSource;

import java.io.IOException;

/**
 * MediaDataSource implementation that reads its content from a SplittenFileInputStream.
 */

public class SplittenDataSource extends MediaDataSource {

    //position is also managed by InputStream

    private SplittenFileInputStream theSplittenFile;

    public SplittenDataSource(SplittenFileInputStream splFile){
        theSplittenFile = splFile;
    }

    public SplittenDataSource(String fName, boolean isScrambleable){
        theSplittenFile = new SplittenFileInputStream(fName, isScrambleable);
    }

    @Override
    public synchronized void close() {
        theSplittenFile.close();
        theSplittenFile = null;
    }

    @Override
    public synchronized long getSize() {
        // The inner lock on the stream guards it in case the caller passed in a stream shared with
        // other code.
        synchronized (theSplittenFile) {
            return theSplittenFile.length();
        }
    }

    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        if(theSplittenFile == null){
            return -1;
        }

        synchronized (theSplittenFile) {
            long theLength = theSplittenFile.length();
            if(position >= theLength){
                return -1;
            }
            // Shortens a read that would run past the end; for example, with length 1000, position
            // 900 and size 200, size becomes 100.
            if(position + size > theLength){
                size -= (position + size - theLength);
            }
            // The stream keeps its own position, so it moves by the difference between the
            // requested position and where it currently stands.
            theSplittenFile.skip(position - theSplittenFile.getCurrentPosition());
            return theSplittenFile.read(buffer, offset, size);
        }
    }
}
