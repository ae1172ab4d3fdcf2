/*
 * Probes a media source for its duration in seconds and its video frame rate. The source is given
 * as a URI string, and only that URI's path part is used. Failures come back as negative values
 * rather than exceptions: -1 for duration, -3 when no video track carries a frame rate, and -4
 * when opening or parsing fails.
 */
package com.pelsavia.FnPS;

import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;

import java.io.IOException;
import java.net.URI;

public class VideoHelper {
    public static final String TAG = "VHlpr";

    /**
     * Converts the millisecond duration string to seconds, for example "90500" gives about 90.5. A
     * missing duration makes parseLong throw, which returns -1.
     */
    public static float getVideoDuration(String sourcePath) throws IOException {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();

        try {
            URI uri = new URI(sourcePath);
            retriever.setDataSource(uri.getPath());
            String time = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION);
            long timeInmillisec = Long.parseLong(time);
            float retval = (float) 0.001 * timeInmillisec;
            retriever.release();
            return retval;
        } catch (Exception e) {
            retriever.release();
            return -1;
        }
    }

    /**
     * The first video track that has a frame-rate key decides the result. If no track qualifies,
     * -3 is returned.
     */
    public static float getVideoFramerate(String sourcePath) {
        MediaExtractor mediaExtractor = new MediaExtractor();
        try {
            URI uri = new URI(sourcePath);
            mediaExtractor.setDataSource(uri.getPath());
            float frameRate = -3;
            for (int i = 0; i < mediaExtractor.getTrackCount(); i++) {
                MediaFormat mediaFormat = mediaExtractor.getTrackFormat(i);
                String mimeType = mediaFormat.getString(MediaFormat.KEY_MIME);
                if (mimeType.startsWith("video/") && mediaFormat.containsKey(MediaFormat.KEY_FRAME_RATE)) {
                    // Stored as an integer or, by some containers, as a float.
                    try {
                        frameRate = mediaFormat.getInteger(MediaFormat.KEY_FRAME_RATE);
                    } catch (ClassCastException e) {
                        frameRate = mediaFormat.getFloat(MediaFormat.KEY_FRAME_RATE);
                    }
                    mediaExtractor.release();
                    return frameRate;
                }
            }
            mediaExtractor.release();
            return frameRate;
        } catch (Exception e) {
            mediaExtractor.release();
            // Any exception, including a URI parse failure or a track with no MIME string, returns
            // -4 after releasing the extractor.
            return -4;
        }
    }

}
