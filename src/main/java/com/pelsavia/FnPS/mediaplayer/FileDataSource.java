package com.pelsavia.FnPS.mediaplayer;

import android.media.MediaDataSource;

import com.pelsavia.FnPS.FnPLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Streaming file datasource implementation
 */

public class FileDataSource extends MediaDataSource {

    private FileInputStream fis = null;
    private BufferedInputStream bis = null;
    private File file = null;
    private long thePosition = 0l;

    /**
     * A file that cannot be opened fails here, with FileNotFoundException.
     */
    public FileDataSource(String fName) throws FileNotFoundException {
        try {
            file = new File(fName);
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            thePosition = 0l;
        } catch (FileNotFoundException e) {
            FnPLog.d("FileDataSource", "Unable to open " + fName);
            throw e;
        }
    }

    @Override
    public synchronized void close() throws IOException {
        if (bis != null) {
            bis.close();
        }
        bis = null;
        fis = null;
        file = null;
        thePosition = 0l;
    }

    @Override
    public synchronized long getSize() {
        synchronized (bis) {
            long length = file.length();
            FnPLog.d("FileDataSource", "File size: " + Long.toString(length));
            return length;
        }
    }

    @Override
    public synchronized int readAt(long position, byte[] buffer, int offset, int size) throws IOException {
        synchronized (bis) {
            FnPLog.d("FileDataSource", "Reading " + Integer.toString(size) + " bytes (" + Integer.toHexString(offset) + ") at " + Long.toString(position));
            // The stream only skips forward, so a read before the current position starts the file
            // again.
            if (position < thePosition) {
                bis.close();
                fis = new FileInputStream(file);
                bis = new BufferedInputStream(fis);
                thePosition = 0l;
            }
            // One skip only passes the bytes already buffered; a skip that moves no further ends it.
            long skipped;
            while (thePosition < position && (skipped = bis.skip(position - thePosition)) > 0) {
                thePosition += skipped;
            }
            int result = bis.read(buffer, offset, size);
            FnPLog.d("FileDataSource", "Result: " + Integer.toString(result));
            // The end of the file (-1) leaves the position where it is.
            if (result > 0) {
                thePosition += result;
            }
            return result;
        }
    }
}
