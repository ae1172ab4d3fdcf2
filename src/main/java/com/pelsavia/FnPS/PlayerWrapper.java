/*
 * Reads a media source's track layout and relays player events to native code through
 * CPPMediaPlayerListener, keyed by a native handle that the constructor receives.
 * getMediaInformation probes a URI twice. First a MediaMetadataRetriever pass only logs metadata.
 * Then a MediaExtractor pass counts video and audio tracks, reads each audio track's channel
 * count, and maps the audio layout onto the direction bit masks declared here. The event callbacks
 * forward to native code. Several of them stop forwarding once clearNativePtr has set the handle
 * to 0.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.net.Uri;

import java.io.IOException;

public abstract class PlayerWrapper implements
        PlayerWrapperInterface {
    /**
     * Result of getMediaInformation. numberChannels and trackIDs hold one entry per audio track,
     * in the order the tracks appear in the container. videoTrackIndex stays -1 when no video
     * track is found.
     */
    public static class MediaInfo {
        int numTracks = 0;
        int videoTrackIndex = -1;
        int numAudioTracks = 0;
        int[] numberChannels = null;
        int[] trackIDs = null;
        Uri uri;
        String metadata = "";

        /**
         * Starting with zero-length arrays means toString and callers never meet null arrays
         * before a scan fills them.
         */
        public MediaInfo() {
            trackIDs = new int[0];
            numberChannels = new int[0];
        }

        /**
         * Builds one summary line, then one line per audio-track entry, with values printed in
         * hex. AUDIO_0_STEREO (2|4) prints as 6, and a 10-channel count prints as a.
         */
        public String toString() {
            String format = "";
            if (uri != null)
                format += uri.toString();
            else
                format += "<null>";

            format += " numTracks:" + Integer.toString(numTracks);
            format += " videoTrackIndex:" + Integer.toString(videoTrackIndex);
            format += " numAudioTracks:" + Integer.toString(numAudioTracks);
            format += " metadata:" + metadata;

            if (numberChannels != null)
                for (int i = 0; i < numberChannels.length; i++)
                    format += "\nnumberChannels[" + Integer.toString(i) + "]:"
                            + Integer.toHexString(numberChannels[i]);

            if (trackIDs != null)
                for (int i = 0; i < trackIDs.length; i++)
                    format += "\ntrackIDs[" + Integer.toString(i) + "]:"
                            + Integer.toHexString(trackIDs[i]);

            return format;
        }
    }

    // audio channel bit flags
    public static int AUDIO_0L = 1 << 1;
    /**
     * Each direction's left or right channel owns one bit, from 1<<1 up to 1<<8, so layouts are
     * combined with bitwise OR. Bit 0 is never set.
     */
    public static int AUDIO_0R = 1 << 2;
    public static int AUDIO_90L = 1 << 3;
    public static int AUDIO_90R = 1 << 4;
    public static int AUDIO_180L = 1 << 5;
    public static int AUDIO_180R = 1 << 6;
    public static int AUDIO_270L = 1 << 7;
    public static int AUDIO_270R = 1 << 8;
    public static int AUDIO_VOICE_OVER_TRACK = 1 << 9;
    public static int AUDIO_TBE = 1 << 10;
    /**
     * Stereo pair masks, for example AUDIO_0_STEREO = 2|4 = 0x6.
     */
    public static int AUDIO_0_STEREO = AUDIO_0L | AUDIO_0R;
    public static int AUDIO_90_STEREO = AUDIO_90L | AUDIO_90R;
    public static int AUDIO_180_STEREO = AUDIO_180L | AUDIO_180R;
    public static int AUDIO_270_STEREO = AUDIO_270L | AUDIO_270R;

    /**
     * ALL_DIRECTIONS sets bits 1 through 8 (0x1FE). QUAD_FRONT covers 0 and 90 degrees (0x1E), and
     * QUAD_BACK covers 180 and 270 degrees (0x1E0).
     */
    public static int AUDIO_ALL_DIRECTIONS = AUDIO_0_STEREO | AUDIO_90_STEREO | AUDIO_180_STEREO | AUDIO_270_STEREO;
    public static int AUDIO_QUAD_FRONT = AUDIO_0_STEREO | AUDIO_90_STEREO;
    public static int AUDIO_QUAD_BACK = AUDIO_180_STEREO | AUDIO_270_STEREO;


    /**
     * TBE_8_2 = 0x400|0x1FE|0x200 = 0x7FE. The SPATIALIZED form drops the voice-over bit (0x5FE),
     * and the DIEGETIC form keeps only TBE plus voice-over (0x600).
     */
    public static int AUDIO_TBE_8_2 = AUDIO_TBE | AUDIO_ALL_DIRECTIONS | AUDIO_VOICE_OVER_TRACK;
    public static int AUDIO_TBE_8_2_SPATIALIZED = AUDIO_TBE | AUDIO_ALL_DIRECTIONS;
    public static int AUDIO_TBE_8_2_DIEGETIC = AUDIO_TBE | AUDIO_VOICE_OVER_TRACK;

    /**
     * Passed to the metadata retriever in getMediaInformation. It is null unless a subclass
     * assigns it.
     */
    protected Context context = null;
    /**
     * Native handle passed to each CPPMediaPlayerListener call. A value of 0 means the handle has
     * been cleared.
     */
    private long native_ptr_ = 0;

    PlayerWrapper(long ptr) {
        native_ptr_ = ptr;
        System.gc();
    }

    /**
     * After this call, the callbacks that test for 0 drop their events instead of reaching native
     * code.
     */
    public void clearNativePtr() {
        native_ptr_ = 0;
    }

    /**
     * Returns null if MediaExtractor cannot open the source. A metadata retriever failure is only
     * logged and does not stop the scan. The retriever and the extractor are released either way.
     */
    public MediaInfo getMediaInformation(String tag, Uri inputUri) {
        MediaInfo minfo = new MediaInfo();
        minfo.uri = inputUri;
        FnPLog.v(tag, "Retrieving info from " + inputUri.toString());
        // First pass: logs every metadata key from 0 to 999 that has a value, but stores nothing
        // in minfo. Its exceptions are caught, so the extractor pass below still runs.
        MediaMetadataRetriever mmr = new MediaMetadataRetriever();
        try {
            mmr.setDataSource(context, inputUri);
            for (int i = 0; i < 1000; ++i) {
                if (mmr.extractMetadata(i) != null)
                    FnPLog.v(tag, "Metadata: " + mmr.extractMetadata(i));
            }
        } catch (Exception e) {
            FnPLog.v(tag, "getMediaInformation() \"" + inputUri.toString() + "\" Exception: " + e.getMessage());
        } finally {
            // release is wrapped because it can throw IOException, and a failure there is only
            // logged.
            try {
                mmr.release();
            } catch (IOException e) {
                FnPLog.v(tag, "getMediaInformation() release Exception: " + e.getMessage());
            }
        }

        MediaExtractor ext = new MediaExtractor();
        String sourcePath;
        // MediaExtractor.setDataSource(String) takes a path or a URL. A file: URI is reduced to
        // its path, and any other scheme is passed as the full URI string.
        if (!"file".equals(inputUri.getScheme())) {
            sourcePath = inputUri.toString();
        } else {
            sourcePath = inputUri.getPath();
        }
        try {
            ext.setDataSource(sourcePath);
        } catch (IOException e) {
            FnPLog.v(tag, "Unable to read information from " + inputUri.toString());
            ext.release();
            return null;
        }
        // First pass over the tracks counts audio tracks so the arrays can be sized. If several
        // video tracks exist, videoTrackIndex ends at the last one.
        minfo.numTracks = ext.getTrackCount();

        for (int t = 0; t < minfo.numTracks; ++t) {
            MediaFormat format = ext.getTrackFormat(t);
            String mime = format.getString(MediaFormat.KEY_MIME);

            // video
            if (mime.contains("video/")) {
                minfo.videoTrackIndex = t;
                FnPLog.v(tag, "Found video track in stream #" + Integer.toString(minfo.videoTrackIndex));
            } else {
                // audio tracks
                if (mime.contains("audio/")) {
                    FnPLog.v(tag, "Found audio track in stream #" + Integer.toString(t) + " " + mime);
                    minfo.numAudioTracks++;
                }
            }
        }

        // find number of channels
        minfo.trackIDs = new int[minfo.numAudioTracks];
        minfo.numberChannels = new int[minfo.numAudioTracks];
        // a counts only audio tracks, so numberChannels[a] follows audio order and skips video or
        // other tracks. An audio track with no channel-count key keeps 0.
        int a = 0;
        for (int t = 0; t < minfo.numTracks; ++t) {
            MediaFormat format = ext.getTrackFormat(t);

            String mime = format.getString(MediaFormat.KEY_MIME);

            // video
            if (mime.contains("video/")) {
            } else {
                // audio tracks
                if (mime.contains("audio/")) {
                    if (format.containsKey(MediaFormat.KEY_CHANNEL_COUNT)) {
                        int numberChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                        minfo.numberChannels[a] = numberChannels;
                    } else {
                        FnPLog.v(tag, "No audio track channel info found in audio stream");
                    }
                    a++;
                }
            }
        }

        // Released before the layout mapping, which reads only minfo.
        ext.release();

        // Four audio tracks are taken as one stereo pair per direction, in the order 0, 90, 180
        // and 270 degrees.
        if (minfo.numAudioTracks == 4) {
            minfo.trackIDs[0] = AUDIO_0_STEREO;
            minfo.trackIDs[1] = AUDIO_90_STEREO;
            minfo.trackIDs[2] = AUDIO_180_STEREO;
            minfo.trackIDs[3] = AUDIO_270_STEREO;
        }

        // With one track, 8 channels map to all directions, 2 to voice-over, and 10 to TBE_8_2.
        // Any other count leaves trackIDs[0] at 0. Three audio tracks, or five or more, leave
        // every trackIDs entry at 0.
        if (minfo.numAudioTracks == 1) {
            // 8-channel "spatialized audio track" or 2-channel "diegetic audio track" scheme
            if (minfo.numberChannels[0] == 8)
                minfo.trackIDs[0] = AUDIO_ALL_DIRECTIONS;
            if (minfo.numberChannels[0] == 2)
                minfo.trackIDs[0] = AUDIO_VOICE_OVER_TRACK;

            // Track-Based-Effect audio track, 10 channels (8 + 2)
            if (minfo.numberChannels[0] == 10)
                minfo.trackIDs[0] = AUDIO_TBE_8_2;
        }

        // Only an 8-channel track followed by a 2-channel track gives the TBE pair. Any other
        // pair, for example 2 and 2, is treated as front and back quad.
        if (minfo.numAudioTracks == 2) {
            // Track-Based-Effect, 8-channel "spatialized audio track" together with a 2-channel diegetic audio track
            if (minfo.numberChannels[0] == 8 && minfo.numberChannels[1] == 2) {
                minfo.trackIDs[0] = AUDIO_TBE_8_2_SPATIALIZED;
                minfo.trackIDs[1] = AUDIO_TBE_8_2_DIEGETIC;
            }
            // front / back quad tracks
            else {
                minfo.trackIDs[0] = AUDIO_QUAD_FRONT;
                minfo.trackIDs[1] = AUDIO_QUAD_BACK;
            }
        }
        return minfo;
    }

    public long getNativePtr() {
        return native_ptr_;
    }

    /**
     * Unlike the state callbacks, this one forwards without testing the handle for 0.
     */
    public void onAllAudioSourcesCreated() {
        CPPMediaPlayerListener.nativeAllAudioSourcesCreated(getNativePtr());
    }

    /**
     * Asks native code for an ID for this source index. It then wraps the handle and the source in
     * an AudioSink and hands both to the source's initializeSink.
     */
    public void onNewAudioSource(int audioSourceIndex, AudioSource audioSource) {
        int androidSourceIndex = CPPMediaPlayerListener.nativeCreateAudioSourceID(getNativePtr(), audioSourceIndex);
        AudioSink sink = new AudioSink(getNativePtr(), audioSource);
        audioSource.initializeSink(androidSourceIndex, sink);
    }

    public void onPlaybackIsReady() {
        CPPMediaPlayerListener.playbackIsReady(native_ptr_);
    }

    /**
     * Dropped when the handle is 0. The same test guards the seek, size and frame callbacks below.
     */
    public void onPlayerStateChanged(int state) {
        if (native_ptr_ != 0) {
            CPPMediaPlayerListener.playerStateChanged(native_ptr_, state);
        }
    }

    public void onSeekCompleted() {
        if (native_ptr_ != 0) {
            CPPMediaPlayerListener.onSeekCompleted(native_ptr_);
        }
    }

    public void onVideoSizeChanged(int width, int height) {
        if (native_ptr_ != 0) {
            CPPMediaPlayerListener.videoSizeChanged(native_ptr_, width,
                    height);
        }
    }

    /**
     * Forwards the texture together with the caller's state mask.
     */
    public void onWrapperFrameAvailable(SurfaceTexture st, int playerStateMask) {
        if (native_ptr_ != 0) {
            CPPMediaPlayerListener.wrapperFrameAvailable(native_ptr_, st, playerStateMask);
        }
    }

}
