package com.pelsavia.FnPS.mediaplayer;

import com.pelsavia.FnPS.FnPLog;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;

/*
 *  A FnP scrambled file starts with "FnPC" followed by an 8 byte version
 *  (Version 0) 32 bytes from which the key is derived, followed by the file
 *  (Version 1) 8 bytes of meta info, followed by the file
 */

/**
 * This class does a few things:
 * - takes apart an FnP scrambled file into its parts (for example key)
 * - abstracts all the weirdness into a clean simple interface
 * - allows to set point in scrambled files
 * - allows to have an audio file split over multiple files (name, name_1, name_2, ...)
 */
public class SplittenFileInputStream extends InputStream {
    /**
     * Shared counter that gives each instance its own tag in the log.
     */
    private static int ID = 0;
    private int myID = 0;

    //each item in the chunk list should be a chunk.
    private ArrayList<Chunk> chunks;
    class Chunk {
        public long offset = 0;			//the place in the file to jump to
        /**
         * starts and ends are stream positions, and ends is exclusive. Each chunk starts where the
         * previous one ends.
         */
        public long starts = 0;         //position in the stream where this chunk begins
        public long ends = 0;
        public File file = null;
        public BufferedInputStream reader = null;

        private Chunk() {}
    }

    //sum of all lengths of the chunks
    private long totalSize = 0;
    private long theScrambledVersion = -1;
    private long theMetaInfo = -1;

    //live read state
    private long currentPosition = 0;
    private int currentChunkIndex = 0;
    private boolean isScrambleable = false;
    private boolean scrambled = false;

    //Range request magic
    private long fileOffsetFromParameters = 0;
    private long fileLengthFromParameters = 0;
    private long headerSkip = 0;		//length of the scramble header; the 1024 bytes after it are descrambled on the fly

    //existing magic
    private long key = 0;				//the key of the encrypted file
    private int justSkipped = 0;

    public SplittenFileInputStream(String file0, boolean isScrambleableIn)
    {
        this(file0, 0, 0, isScrambleableIn);
    }

    public SplittenFileInputStream(String file0, long fileOffsetFromParametersIn, long fileLengthFromParametersIn, boolean isScrambleableIn) {
        myID = ID++;

        this.totalSize = 0;
        this.chunks = new ArrayList<Chunk>();
        this.currentPosition = 0;
        this.currentChunkIndex = 0;
        this.isScrambleable = isScrambleableIn;
        this.fileOffsetFromParameters = fileOffsetFromParametersIn;
        this.fileLengthFromParameters = fileLengthFromParametersIn;

        // Parts are named file0, file0_1, file0_2, and so on. The scan stops at the first missing
        // name, so a gap ends the stream.
        for (int i=0; ; i++) {
            String fName = file0;
            if (i != 0)
                fName = file0+"_"+Integer.toString(i);
            //test if the file exists and add it
            boolean workedIn = true;
            File potentialFile = new File(fName);
            if (potentialFile.exists() == true && potentialFile.isDirectory() == false) {
                Chunk newChunk = new Chunk();
                newChunk.starts = totalSize;
                // With an explicit length, only this first file is used and its size is that
                // length. Stream positions then start at the given offset, not at the start of the
                // file.
                long fileSize = this.fileLengthFromParameters != 0 ? this.fileLengthFromParameters : potentialFile.length();
                this.totalSize += fileSize;  //assume single file plays nice for now
                newChunk.ends = this.totalSize;
                try {
                    newChunk.file = potentialFile;
                    newChunk.reader = new BufferedInputStream(new FileInputStream(potentialFile));
                    //the offset from the parameters applies to the first file part only
                    if (i == 0) {
                        newChunk.offset = this.fileOffsetFromParameters;
                        newChunk.reader.skip(this.fileOffsetFromParameters);
                    }
                } catch (FileNotFoundException ffE){
                    FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "File not found (should not happen): " + fName);
                } catch (IOException e){
                    FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "IOException with the seek of: " + Long.toString(this.fileLengthFromParameters));
                }
                this.chunks.add(newChunk);
            }
            else {
                FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "File doesn't exist or is a directory: " + fName);
                workedIn = false;
            }
            //break if we don't have a next file part or if we have a length requirement
            if (workedIn == false || this.fileLengthFromParameters != 0)
                break;
        }

        if (this.chunks.isEmpty() == false){
            this.currentChunkIndex = 0;
        }
        else {
            // With no file found, the index stays -1 and every read returns -1.
            this.currentChunkIndex = -1;
        }

        if (this.currentChunkIndex < 0)
            return;

        if (isScrambleableIn != true)
            return;

        try {
            //try and read scramble info. If we have it, push the point to the data start
            //version 1 is only considered scrambled if it is a single file
            byte[] headerArray = new byte[12];
            // The scrambled flag is still false here, so the header bytes come back raw and are
            // not descrambled.
            int bytesRead = this.read(headerArray, 0, 12);
            if (bytesRead == 12 && headerArray[0] == 'F' && headerArray[1] == 'n' && headerArray[2] == 'P' && headerArray[3] == 'C') {
                long version = 0;
                for (int i_x = 0; i_x < 8; i_x++) {
                    // The version is the 8 bytes after the magic, read big-endian. Only 0 and 1
                    // are handled below, and any other value leaves the stream unscrambled.
                    version = (version << 8) | (headerArray[i_x + 4] & 0xFF);
                }
                FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "Version: " + Long.toString(version));
                switch ((int)version) {
                    case 0:
                    {
                        byte[] ivArr = new byte[32];
                        bytesRead = this.read(ivArr, 0, 32);
                        if (bytesRead == 32) {
                            this.scrambled = true;
                            FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "File is scrambled");
                            //read the key
                            key = 0;
                            // The key is the sum of the low 24 bits of four big-endian 8-byte
                            // words. For example, a word ending in 01 02 03 adds 0x010203 = 66051.
                            // The result is at most 4 * 0xFFFFFF.
                            for (int i_x = 0; i_x < 4; i_x++) {
                                long byteL = 0;
                                for (int i_y = 0; i_y < 8; i_y++) {
                                    byteL = (byteL << 8) | (ivArr[i_x * 8 + i_y] & 0xFF);
                                }
                                key += (byteL & 0xFFFFFF);
                            }
                            // For version 0 the header is 44 bytes (4 magic, 8 version, 32 key
                            // bytes), so headerSkip becomes 44 and the rewind below lands just
                            // after it. Positions reported outside the class are then relative to
                            // that point.
                            this.headerSkip = this.currentPosition;
                            this.theScrambledVersion = version;
                        }
                    }
                        break;

                    case 1:
                    {
                        byte[] ivArr = new byte[8];
                        bytesRead = this.read(ivArr, 0, 8);
                        // Version 1 counts as scrambled only when the stream is a single file,
                        // even if the 8 meta bytes were read.
                        if (bytesRead == 8 && chunks.size() == 1) {
                            this.scrambled = true;
                            FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "File is scrambled");
                            //read the meta info
                            long metaInfoValue = 0;
                            for (int i_x = 0; i_x < 8; i_x++) {
                                metaInfoValue = metaInfoValue << 8 | (ivArr[i_x] & 0xFF);
                            }
                            this.theMetaInfo = metaInfoValue;
                            this.theScrambledVersion = version;
                        }
                    }
                        break;
                }
            }

            //reposition the point for scrambled files
            this.skip(-(this.currentPosition - this.headerSkip));
        }	//end try
        catch (IOException e){
            e.fillInStackTrace();
            StackTraceElement[] elements = e.getStackTrace();
            FnPLog.v("SplittenFileInputStream " + Integer.toString(myID), "Constructor " + e.toString());
            for (int i_a = 0; i_a < elements.length; i_a++)
                FnPLog.v("SplittenFileInputStream " + Integer.toString(myID), "Constructor " + elements[i_a].toString());
        }
    }

    //getting relevant info from the file
    public boolean isNormalFile() {
        return this.chunks.size() == 1 && scrambled == false;
    }
    public long getCurrentPosition() {
        return this.currentPosition - this.headerSkip;
    }
    public long length() {
        // Version 0 header bytes are excluded from the length.
        return this.totalSize - this.headerSkip;
    }
    public long metaInfo() {
        // The meta value is shifted by the same offset that was cut off the start of the file.
        return this.theMetaInfo + this.fileOffsetFromParameters;
    }
    public long scrambledVersion() {
        return this.theScrambledVersion;
    }

    //inherited
    @Override
    public void close() {
        for (int i=0; i < this.chunks.size(); i++){
            Chunk refCh = this.chunks.get(i);
            if (refCh.reader != null) {
                try {
                    refCh.reader.close();
                }
                catch (IOException e) {
                    //we can't do anything here, and don't want to
                }
                refCh.reader = null;
            }
            refCh.file = null;
        }
        this.chunks.clear();
    }

    @Override
    public synchronized int read() throws IOException {
        //no chunk to read from
        if (this.currentChunkIndex < 0)
            return -1;
        if (this.currentChunkIndex >= this.chunks.size())
            return -1;
        Chunk currentChunk = this.chunks.get(this.currentChunkIndex);
        // currentPosition is advanced before the byte is read, so it counts consumed bytes. The
        // byte just read sits at offset currentPosition - 1.
        this.currentPosition++;
        if(this.currentPosition > this.totalSize) {
            FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "Out of range byte " + Long.toString(this.currentPosition));
            this.currentPosition = this.totalSize;
            return -1;
        }
        if (currentChunk.reader == null)
            FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "currentChunk.reader == null");
        int toReturn = currentChunk.reader.read();
        if (toReturn == -1) {
            FnPLog.e("SplittenFileInputStream " + Integer.toString(myID), "Out of range for a chunk: " + Long.toString(this.currentPosition) + " "+ Integer.toString(this.currentChunkIndex));
        }
        else if (this.scrambled == true && this.currentPosition <= this.headerSkip + 1024) {
            //descramble the first 1024 bytes after the header
            toReturn = (toReturn + (int)((this.currentPosition - 1 - this.headerSkip + this.key) * 26) % 131) % 256;
        }
        // The chunk's last byte moves the index on, as the bulk read does, so the next byte comes
        // from the following file.
        if(this.currentPosition >= currentChunk.ends) {
            this.currentChunkIndex++;
            FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "Switching chunk at byte #" + Long.toString(this.currentPosition));
        }
        return toReturn;
    }

    @Override
    public int read(byte b[], int off, int len) throws IOException {
        int toReturn = 0;
        if (len == 0)
            return 0;
        //no chunk to read from
        if (this.currentChunkIndex < 0)
            return -1;
        if (this.currentChunkIndex >= this.chunks.size())
            return -1;

        //first we read (potentially) the decryption part
        if (this.currentPosition < this.headerSkip + 1024) {
            int endOfFirstBlock = (int)(this.headerSkip + 1024 - this.currentPosition);
            int firstPartReadLength = Math.min(endOfFirstBlock, len);
            for (int i=0; i < firstPartReadLength; i++){
                int a0 = this.read();
                if (a0 != -1){
                    b[off] = (byte)a0;
                    toReturn++;
                    off++;
                }
                else {
                    return toReturn;
                }
            }
            //we got the maximum amount of bytes
            len -= toReturn;
            if (len == 0)
                return toReturn;
        }

        //second we simply grab the rest
        while (len > 0 ) {
            if (this.currentChunkIndex >= this.chunks.size()) {
                // The end of the stream: the bytes already copied count, and -1 only when none were.
                return toReturn > 0 ? toReturn : -1;
            }
            Chunk currentChunk = this.chunks.get(this.currentChunkIndex);
            // Each bulk read is capped at 512 KB and never crosses the end of the current chunk.
            int currentAvailable = (int)Math.min(512*1024, currentChunk.ends - this.currentPosition);
            try {
                int readVolume = Math.min(currentAvailable, len);
                int a0 = currentChunk.reader.read(b, off, readVolume);
                if (a0 > 0) {
                    this.currentPosition += a0;
                    toReturn += a0;
                    off += a0;
                    len -= a0;
                }
                else {
                    return a0;
                }
                // Reaching the chunk's end moves the index on, so the next loop pass reads from
                // the following file. A read capped at 512 KB, or a short one, stays in the chunk.
                if (this.currentPosition >= currentChunk.ends){
                    this.currentChunkIndex++;
                }
            }
            catch (Exception e){
                e.fillInStackTrace();
                StackTraceElement[] elements = e.getStackTrace();
                FnPLog.v("SplittenFileInputStream " + Integer.toString(myID), "read(byte[] b, int off, int len) " + e.toString());
                for (int i_a = 0; i_a < elements.length; i_a++)
                    FnPLog.v("SplittenFileInputStream " + Integer.toString(myID), "read(byte[] b, int off, int len) " + elements[i_a].toString());
                // The bytes already copied count, and -1 only when none were.
                return toReturn > 0 ? toReturn : -1;
            }
        }
        //done
        return toReturn;
    }

    @Override
    public long skip(long n) throws IOException {
        if (n == 0) {
            return 0;
        }
        FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "Skipping " +  Long.toString(n) + " bytes from position " + Long.toString(this.currentPosition));
        long targetPosition = this.currentPosition + n;
        // The return value is n as asked, including negative n, except when clamped at the end of
        // the stream.
        long retVal = n;
        if (targetPosition >= totalSize) {
            if (this.currentPosition >= totalSize) {
                return 0;
            }
            retVal = totalSize - this.currentPosition;
            //move to the end of the stream
            this.currentPosition = totalSize;
            // Past-the-end index, so both read methods return -1 until a backward skip.
            this.currentChunkIndex = this.chunks.size() + 1;
            FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "Current position " + Long.toString(this.currentPosition) + " bytes / " + Integer.toString(this.currentChunkIndex));
            return retVal;
        }
        // A skip cannot land inside the scramble header. It is clamped to the first data byte.
        if (targetPosition < this.headerSkip) {
            targetPosition = this.headerSkip;
        }
        //reopen the chunks up to the target and set them to the right point
        long bytesToGo = targetPosition;
        this.currentChunkIndex = -1;
        for (int i =0; i < this.chunks.size(); i++){
            Chunk currentChunk = this.chunks.get(i);
            // A backward skip reopens every chunk, so files after the target start again from
            // their beginning. A forward skip only reopens chunks starting at or before the
            // target, and later ones are left as they are.
            if (currentChunk.starts <= bytesToGo || n < 0) {
                if (currentChunk.reader != null) {
                    try {
                        currentChunk.reader.close();
                    }
                    catch (IOException e) {
                        //nothing to do here
                    }
                    currentChunk.reader = null;
                }
                currentChunk.reader = new BufferedInputStream(new FileInputStream(currentChunk.file));
                if (i == 0) {
                    // The first file always keeps its parameter offset, so stream position 0 maps
                    // to that offset on disk.
                    currentChunk.reader.skip(this.fileOffsetFromParameters);
                }
                // The index ends on the last chunk that starts at or before the target. Earlier
                // chunks are reopened but not advanced, because they are not read again.
                if (currentChunk.starts <= bytesToGo) {
                    this.currentChunkIndex = i;
                    //the chunk we want to go to should be this one, else it already went by
                    if (bytesToGo < currentChunk.ends) {
                        long a0 = currentChunk.reader.skip(bytesToGo-currentChunk.starts);
                        FnPLog.d("SplittenFileInputStream " + Integer.toString(myID), "Setting point to #" + Long.toString(a0) + " in chunk #" + Integer.toString(this.currentChunkIndex));
                    }
                }
            }
        }
        this.currentPosition = bytesToGo;

        return retVal;
    }

}
