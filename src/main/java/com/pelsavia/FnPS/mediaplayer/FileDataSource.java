package com.pelsavia.FnPS.mediaplayer;

import android.media.MediaDataSource;

import com.pelsavia.FnPS.FnPLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * Streaming file datasource implementation
 */

public class FileDataSource extends MediaDataSource {

    private FileInputStream fis = null;
    private BufferedInputStream bis = null;
    private File file = null;
    private long thePosition = 0l;

    public FileDataSource(String fName){
        try {
            file = new File(fName);
            fis = new FileInputStream(file);
            bis = new BufferedInputStream(fis);
            thePosition = 0l;
        } catch (Exception e) {
        }
    }

    @Override
    public synchronized void close() {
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
            thePosition += bis.skip(position - thePosition);
            int result = bis.read(buffer, offset, size);
            FnPLog.d("FileDataSource", "Result: " + Integer.toString(result));
            thePosition += result;
            return result;
        }
    }
}
