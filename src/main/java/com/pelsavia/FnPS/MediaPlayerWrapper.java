/*
 * Plays one content URI through an Android MediaPlayer whose video frames go to a SurfaceTexture,
 * and reports state changes, frames, seek completion and video size to the PlayerWrapper parent.
 * The caller sets the URI, and optionally the play flag, then calls initialize() to build,
 * configure and synchronously prepare the player. It then calls update() repeatedly to latch the
 * newest frame and read the media position in microseconds, and finally calls release(). Plain
 * files can be played from a byte range given by start and length query parameters, while files
 * that SplittenFileInputStream does not treat as normal are fed through a media data source or a
 * local streaming server. Most public methods are synchronized on this wrapper, and threads
 * waiting on the MediaPlayer's own monitor are woken on completion, error, preparation without
 * autoplay, and release.
 */
package com.pelsavia.FnPS;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.net.wifi.WifiManager;
import android.os.Build;
import android.os.Handler;
import android.text.format.Formatter;
import android.view.Surface;

import com.pelsavia.FnPS.mediaplayer.LocalFileStreamingServer;
import com.pelsavia.FnPS.mediaplayer.SplittenDataSource;
import com.pelsavia.FnPS.mediaplayer.SplittenFileInputStream;

import java.io.File;
import java.io.FileDescriptor;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Provide a channel to video playback from video files using the built-in Android media player.
 */
public class MediaPlayerWrapper extends PlayerWrapper
        implements SurfaceTexture.OnFrameAvailableListener, MediaPlayer.OnCompletionListener,
        MediaPlayer.OnErrorListener, MediaPlayer.OnInfoListener, MediaPlayer.OnPreparedListener,
        MediaPlayer.OnSeekCompleteListener, MediaPlayer.OnVideoSizeChangedListener {

    public static final String TAG = "MPlr";
    private static final int MAX_CLOCK_SHIFT_MS = 67;
    // Media player instance
    private MediaPlayer mediaPlayer;
    /**
     * Set only through setContentUri before initialize(); setDataSource reads it whenever it hands
     * a whole URI to the player.
     */
    private Uri contentUri;
    // Private variables, it holds the state of the media player
    private boolean isInitialized;
    private boolean playWhenReady;
    /**
     * Set by onSeekComplete and cleared by update() once a latched frame reaches positionToSeek.
     */
    private boolean seekJustCompleted = false;
    /**
     * Stays false until the first MEDIA_INFO_VIDEO_RENDERING_START, so onFrameAvailable drops
     * every earlier frame.
     */
    private boolean startRendering = false;
    private Surface surface;
    private SurfaceTexture surfaceTexture;
    /**
     * All positions here are microseconds: lastPosition holds the previous currentPosition, and
     * positionToSeek is the target update() waits for after a seek.
     */
    private int lastPosition = 0;
    private int currentPosition = 0;
    private int positionToSeek = 0;
    /**
     * Texture timestamp in nanoseconds of the last frame used for a position update, so a frame
     * latched twice is not counted twice.
     */
    private long lastTimeStamp = 0l;
    /**
     * Created only below Android N for split files; release() and a failed initialize() stop it
     * and clear it.
     */
    private LocalFileStreamingServer server = null;

    /**
     * Constructor calls parent class.
     *
     * @param nativePtr The native pointer handed to the parent class.
     * @param context   The Android application context.
     */
    public MediaPlayerWrapper(long nativePtr, Context context, Handler playerHandler) {
        super(nativePtr);
        this.context = context;
        this.isInitialized = false;
        this.playWhenReady = false;
    }

    /**
     * Maps a texture timestamp onto the media timeline, treating it as being on the
     * System.nanoTime clock. off is the nanoTime at which position zero would have played, so the
     * result is the current position minus the frame's age. Example: position 2000 ms, nanoTime
     * 10_000_000_000 and frame timestamp 9_990_000_000 give off 8_000_000_000 and a result of
     * 1_990_000_000 ns.
     */
    private long getCorrectedTimestampNs(long in) {
        long off = System.nanoTime() - mediaPlayer.getCurrentPosition() * 1000L * 1000L;
        return in - off;
    }

    /**
     * Divides by 1000 and narrows to int, which holds up to 2_147_483_647 µs, about 35.8 minutes
     * of media time; the example above yields 1_990_000.
     */
    private int getCorrectedTimestampUs(long in) {
        return (int) (getCorrectedTimestampNs(in) / 1000);
    }

    private long getSize(FileDescriptor fd) throws IOException {
        try (FileInputStream is = new FileInputStream(fd)) {
            return is.getChannel().size();
        }
    }

    private static String getUrlWithoutParameters(String url)
            throws URISyntaxException {
        URI uri = new URI(url);
        return new URI(uri.getScheme(),
                uri.getAuthority(),
                uri.getPath(),
                null, // Ignore the query part of the input url
                uri.getFragment())
                .toString();
    }

    /**
     * Returns the descriptor of a freshly opened stream; setDataSource passes it to the player
     * together with a byte offset and length.
     */
    private FileDescriptor openFile(String path) throws IOException {
        File f = new File(path);
        FileInputStream fs = new FileInputStream(f);
        return fs.getFD();
    }

    /**
     * Maps each query key to all of its values in order of appearance, and keeps keys in
     * first-seen order. Example: "start=10&length=20&start=5&flag" gives start [10, 5], length
     * [20] and flag [null]. Keys and values are URL-decoded as UTF-8. A pair with no "=", or with
     * "=" first, keeps its raw text as the key with a null value, and an empty value after "=" is
     * stored as null. A null query returns an empty map.
     */
    public static Map<String, List<String>> splitQuery(String query) throws UnsupportedEncodingException {
        Map<String, List<String>> query_pairs = new LinkedHashMap<String, List<String>>();
        if (query == null)
            return query_pairs;

        final String[] pairs = query.split("&");
        for (String pair : pairs) {
            final int next = pair.indexOf("=");
            final String key = (next > 0) ? URLDecoder.decode(pair.substring(0, next), "UTF-8") : pair;
            if (!query_pairs.containsKey(key)) {
                query_pairs.put(key, new LinkedList<>());
            }
            final String value = next > 0 && pair.length() > next + 1 ? URLDecoder.decode(pair.substring(next + 1), "UTF-8") : null;
            query_pairs.get(key).add(value);
        }
        return query_pairs;
    }

    @Override
    public synchronized void attachToSurface(SurfaceTexture surfaceTexture) {
        // Clears the old listener and releases the old Surface first, so only one surface stays
        // attached. The argument is evaluated before the call, so detach clearing the field does
        // not lose it, which lets initialize() pass the field itself.
        detachFromSurface();

        this.surfaceTexture = surfaceTexture;
        if (this.surfaceTexture != null) {
            this.surfaceTexture.setOnFrameAvailableListener(this);
        }
        this.surface = new Surface(surfaceTexture);
        // The player is pointed at the new Surface only if it already exists; initialize()
        // attaches again after creating the player.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(this.surface);
        }
    }

    @Override
    public synchronized void detachFromSurface() {
        if (surfaceTexture != null) {
            surfaceTexture.setOnFrameAvailableListener(null);
            surfaceTexture = null;
        }
        // The player is unhooked from the Surface before that Surface is released.
        if (mediaPlayer != null) {
            mediaPlayer.setSurface(null);
        }
        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    @Override
    public int getCurrentPosition() {
        if (!initialized()) {
            return 0;
        }

        if (currentPosition <= 0) {
            return mediaPlayer.getCurrentPosition() * 1000;
        }

        return currentPosition;
    }

    @Override
    public int getLastPosition() {
        if (!initialized()) {
            return 0;
        }
        return lastPosition;
    }

    @Override
    public boolean getPlayWhenReady() {
        return playWhenReady;
    }

    @Override
    public synchronized void initialize() {
        if (isInitialized) {
            throw new IllegalStateException("Already initialized");
        }
        try {
            FnPLog.v(TAG, "initialize() in " + this);
            // Resets playback, seek and rendering state, so a new initialize() after release()
            // starts with no pending seek and drops frames until rendering starts again.
            playWhenReady = false;
            seekJustCompleted = false;
            startRendering = false;


            positionToSeek = 0;
            lastPosition = 0;
            currentPosition = 0;

            mediaPlayer = new MediaPlayer();
            this.attachToSurface(surfaceTexture);

            mediaPlayer.setOnVideoSizeChangedListener(this);
            mediaPlayer.setOnCompletionListener(this);
            mediaPlayer.setOnInfoListener(this);
            mediaPlayer.setOnErrorListener(this);
            mediaPlayer.setOnPreparedListener(this);
            mediaPlayer.setOnSeekCompleteListener(this);
            mediaPlayer.setLooping(false);

            setDataSource(mediaPlayer, contentUri);

            // prepare() blocks until the source is ready, and isInitialized becomes true only
            // after it succeeds.
            mediaPlayer.prepare();
            isInitialized = true;
            FnPLog.v(TAG, "initialize() out " + this);

        } catch (Exception e) {
            // Any failure while creating, configuring or preparing the player leaves the wrapper
            // uninitialized, releases what was made, and reports the error state.
            isInitialized = false;
            if (mediaPlayer != null) {
                mediaPlayer.release();
                mediaPlayer = null;
            }
            if (server != null) {
                server.stop();
                server = null;
            }
            e.fillInStackTrace();
            StackTraceElement[] ste = e.getStackTrace();
            FnPLog.v(TAG, "initialize() " + e.toString());
            for (int i = 0; i < ste.length; i++)
                FnPLog.v(TAG, "initialize() " + ste[i].toString());
            // Indicate an error
            super.onPlayerStateChanged(PLAYER_STATE_ERROR);
        }
    }

    @Override
    public synchronized boolean initialized() {
        return isInitialized;
    }

    @Override
    public boolean isAudioInternal() {
        return false;
    }

    @Override
    public boolean isPlaying() {
        if (!initialized()) {
            return false;
        }
        return mediaPlayer.isPlaying();
    }

    @Override
    public synchronized void onCompletion(MediaPlayer player) {
        if (!initialized()) {
            return;
        }
        FnPLog.v(TAG, "onCompletion: " + mediaPlayer.getCurrentPosition() + " ms");
        // Wake up threads waiting on the media player
        synchronized (mediaPlayer) {
            mediaPlayer.notifyAll();
        }
        // Let parent know about end of playback
        super.onPlayerStateChanged(PLAYER_STATE_COMPLETED);
    }

    @Override
    public synchronized boolean onError(MediaPlayer mp, int what, int extra) {
        if (!initialized()) {
            return true;
        }
        FnPLog.v(TAG, "initialize() onError MediaPlayerWrapper. Primary error code: " + what + " Extra " +
                "code: " + extra + ". Resetting the media player.");

        // Wake up threads waiting on the media player
        synchronized (mediaPlayer) {
            mediaPlayer.notifyAll();
        }
        // Report the error state
        super.onPlayerStateChanged(PLAYER_STATE_ERROR);
        return false;
    }

    @Override
    public void onFrameAvailable() {
        this.onFrameAvailable(surfaceTexture);
    }

    @Override
    public void onFrameAvailable(SurfaceTexture st) {
        if (!startRendering) {
            // Skip frames until video rendering has started
            return;
        }
        // Pass the frame on with its corrected timestamp
        super.onWrapperFrameAvailable(st, getCorrectedTimestampUs(st.getTimestamp()));
    }

    @Override
    public synchronized boolean onInfo(MediaPlayer player, int what, int extra) {
        FnPLog.v(TAG, "onInfo: " + what + " extra:" + extra);
        if (what == MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START)
        {
            if (!startRendering) {
                // Report the first rendered frame and enable rendering
                super.onWrapperFrameAvailable(null, getCurrentPosition());
                startRendering = true;
            }
        }
        return true;
    }

    @Override
    public synchronized void onPrepared(MediaPlayer player) {
        if (!initialized()) {
            return;
        }
        FnPLog.v(TAG, "initialize() onPrepared " + this);

        if (!playWhenReady) {
            FnPLog.v(TAG, "Initializing / onPrepared");
            // Wake up threads waiting on the media player
            synchronized (mediaPlayer) {
                mediaPlayer.notifyAll();
            }
            super.onPlayerStateChanged(PLAYER_STATE_READY);
        } else {
            mediaPlayer.start();
        }
    }

    @Override
    public synchronized void onSeekComplete(MediaPlayer m) {
        FnPLog.v(TAG, "onSeekComplete - " + m.toString() + " position: " + Integer.toString(m.getCurrentPosition()));
        seekJustCompleted = true;
        super.onSeekCompleted();
    }

    @Override
    public synchronized void onVideoSizeChanged(MediaPlayer player, int width, int height) {
        if (!initialized()) {
            return;
        }
        FnPLog.v(TAG, "onVideoSizeChanged: " + mediaPlayer.getCurrentPosition() + " ms");
        super.onVideoSizeChanged(width, height);
    }

    @Override
    public synchronized void release() {

        if (!isInitialized) {
            throw new IllegalStateException("Already released");
        }

        // Wake up threads waiting on the media player
        synchronized (mediaPlayer) {
            mediaPlayer.notifyAll();
        }
        FnPLog.v(TAG, "release() in " + this);

        super.onPlayerStateChanged(PLAYER_STATE_PRE_INIT);

        mediaPlayer.reset();
        detachFromSurface();
        mediaPlayer.release();
        mediaPlayer = null;
        if (server != null) {
           server.stop();
           server = null;
        }
        super.clearNativePtr();
        isInitialized = false;
        FnPLog.v(TAG, "release() out " + this);
    }

    @Override
    public synchronized void seekTo(int milliSec) {
        if (!initialized()) {
            return;
        }

        super.onPlayerStateChanged(PLAYER_STATE_SEEKING);

        mediaPlayer.seekTo(milliSec);
        FnPLog.v(TAG, "seek to " + milliSec + " ms");

        lastPosition = milliSec * 1000;
        currentPosition = lastPosition;
        positionToSeek = currentPosition;
    }

    @Override
    public synchronized void setContentUri(Uri uri) {
        if (initialized()) {
            throw new IllegalStateException("Can't set URI on already initialized player");
        }
        FnPLog.v(TAG, "setContentUri " + uri.toString());
        contentUri = uri;
    }

    protected void setDataSource(MediaPlayer mp, Uri uri) throws IOException {
        String scheme = uri.getScheme();
        if (scheme == null) scheme = "";

        // http and https only log here; they then reach the URI-based setDataSource at the end, as
        // every other scheme does.
        if (scheme.equals("http") | scheme.equals("https")) {
            FnPLog.d("Mediaplayer", "Net resource");
        } else if (scheme.equals("file") | scheme.equals("")) {
            long start = 0;
            long length = 0;
            try {
                Map<String, List<String>> params = splitQuery(uri.getQuery());
                // Optional query parameters: start and length
                if (params.get("start") != null) {
                    try {
                        start = Long.parseLong(params.get("start").get(0), 10);
                    } catch (Exception ints_exc) {
                        FnPLog.d("Mediaplayer", "Can convert to long: " + params.get("start"));
                    }
                }
                if (params.get("length") != null) {
                    try {
                        length = Long.parseLong(params.get("length").get(0), 10);
                    } catch (Exception ints_exc) {
                        FnPLog.d("Mediaplayer", "Can convert to long: " + params.get("length"));
                    }
                }
            } catch (Exception e) {
                e.fillInStackTrace();
                StackTraceElement[] ste = e.getStackTrace();
                FnPLog.v("Mediaplayer", "Constructor " + e.toString());
                for (int i = 0; i < ste.length; i++)
                    FnPLog.v("Mediaplayer", ste[i].toString());
            }

            String filename = uri.getPath();
            File checkFile = new File(filename);

            if (checkFile.exists() && !checkFile.isDirectory()) {
                if (!setDataSourceFromSplittedFile(mp, filename, start, length)) {
                    return;
                }
            }

            getMediaInformation("MPlr", uri);

            FnPLog.d("Mediaplayer", "Standard file");
            if (length != 0) {
                FnPLog.d("Mediaplayer", "Start " + Long.toString(start) + " " + Long.toString(length));
                FileDescriptor fd = openFile(filename);
                mediaPlayer.setDataSource(fd, start, length);
            } else {
                FnPLog.d("Mediaplayer", "Default standard file");
                mediaPlayer.setDataSource(context, contentUri);
            }
            return;
        }
        mediaPlayer.setDataSource(context, contentUri);
    }

    /**
     * Returns true only when the stream reports a normal file; in that case the stream is closed
     * and the caller sets the source itself. Every other path tries to set a source here and
     * returns false.
     */
    protected boolean setDataSourceFromSplittedFile(MediaPlayer mp, String filename, long start, long length) throws IOException {

        SplittenFileInputStream fs = new SplittenFileInputStream(filename, start, length, true);

        if (fs.isNormalFile()) {
            fs.close();
            return true;
        }
        long scrambledVersion = fs.scrambledVersion();
        // Version 1 plays the file from its metaInfo offset, which counts start, to the end of the
        // range. Example: metaInfo 512 and length 10_000 give offset 512 and length 9488; with
        // start 7000 and length 30512, offset 7512 and length 30000.
        if (scrambledVersion == 1) {
            FileDescriptor fd = openFile(filename);
            long fsize = fs.length();
            FnPLog.d("Mediaplayer", "Metainfo: " + Long.toString(fs.metaInfo()));
            FnPLog.d("Mediaplayer", "Length: " + Long.toString(fsize));
            mediaPlayer.setDataSource(fd, fs.metaInfo(), start + fsize - fs.metaInfo());
            fs.close();
            return false;
        }

        FnPLog.d("Mediaplayer", "Splitten file");
        // From Android N, the open stream is handed to a SplittenDataSource and is not closed
        // here.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
            SplittenDataSource ds = new SplittenDataSource(fs);
            mediaPlayer.setDataSource(ds);
        } else {
            // Serve the file through a local streaming server, which opens the file itself
            fs.close();
            server = new LocalFileStreamingServer(filename, filename);
            Formatter.formatIpAddress(
                    ((WifiManager) context.getSystemService(Context.WIFI_SERVICE))
                            .getConnectionInfo().getIpAddress());
            server.init("127.0.0.1");

            if (!server.isRunning()) {
                server.start();
            }

            Uri uri = Uri.parse(server.getFileUrl());

            // A failure here is only logged, so the method still returns false and initialize()
            // goes on to prepare().
            try {
                mediaPlayer.setDataSource(context, uri);
            } catch (Exception e) {
                e.fillInStackTrace();
                StackTraceElement[] ste = e.getStackTrace();
                FnPLog.v(TAG, "setDataSourceFromSplittedFile() " + e.toString());
                for (int i = 0; i < ste.length; i++)
                    FnPLog.v(TAG, "setDataSourceFromSplittedFile() " + ste[i].toString());
            }
        }
        return false;

    }

    @Override
    public synchronized void setPlayWhenReady(boolean playWhenReady) {
        this.playWhenReady = playWhenReady;

        FnPLog.v(TAG, "setPlayWhenReady " + playWhenReady + (initialized() ? " (initialized)" : ""));
        if (!initialized()) {               // If media player is not ready, dont proceed
            return;
        }

        if (isPlaying() && !playWhenReady) {
            if (mediaPlayer != null) {
                mediaPlayer.pause();
            }
            super.onPlayerStateChanged(PLAYER_STATE_READY);
        } else if (!isPlaying() && playWhenReady) {
            if (mediaPlayer != null) {
                mediaPlayer.start();
            }
            super.onPlayerStateChanged(PLAYER_STATE_PLAYING);
        }
    }

    @Override
    public synchronized void startMovie() {
        super.onPlaybackIsReady();
    }

    @Override
    public int update() {
        boolean isPlaying = mediaPlayer.isPlaying();
        surfaceTexture.updateTexImage();
        long timeStamp = surfaceTexture.getTimestamp();

        // Detect seek completed, video is ready for rendering

        if (seekJustCompleted) {
            // After seekTo(5000), positionToSeek is 5_000_000. A latched frame at 4_960_000 keeps
            // the player running and returns the seek target, while a frame at 5_000_000 or later
            // ends the seek. isPlaying was sampled before any start(), so the call that reaches
            // the target pauses the player.
            if (getCorrectedTimestampUs(timeStamp) < positionToSeek) {
                // Start video playback after seek to get the correct timestamp and update frame
                if (!isPlaying) {
                    mediaPlayer.start();
                }
                // If still not at the proper position, return the current position
                lastTimeStamp = timeStamp;
                return getCurrentPosition();
            } else {
                // Video moved to proper timestamp, it's ready for player
                // Let's clear seek flag
                seekJustCompleted = false;

                if (isPlaying) {
                    mediaPlayer.pause();
                }

                // Video is ready for playback, this marker tells the (seek completed) state
                FnPLog.v(TAG, "SEEK - Video track is ready to play");
                super.onPlaybackIsReady();
            }
        }

        // Determine the new position of media timeline

        // If it's the same time stamp, skip update
        if (timeStamp != lastTimeStamp) {
            if (isPlaying) {

                lastPosition = currentPosition;
                currentPosition = getCorrectedTimestampUs(timeStamp);
                lastTimeStamp = timeStamp;
            }
        }

        // Return the current position
        return getCurrentPosition();
    }
}
