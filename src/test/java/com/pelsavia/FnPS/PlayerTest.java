/*
 * Drives the app's player wrappers and VideoHelper under Robolectric, with shadows of the device's
 * MediaPlayer and MediaMetadataRetriever that keep the byte range, the MediaDataSource and the
 * count of open retrievers handed to them. setUp clears the NativeEngine journal, makes the device
 * report every movie as 10 s long, and names file descriptors "fd@offset", so a test can compare
 * data sources to learn which offset a wrapper opened. Movie files come from MovieFileTest's
 * helpers and are registered by path with the shadow extractor so track queries find them.
 * Wrappers report back through NativeEngine calls, which states() and assertStates read in call
 * order. play() builds a MediaPlayerWrapper as attach surface, set uri, initialize, then idles the
 * main looper so posted work has run before a test asserts.
 */
package com.pelsavia.FnPS;

import static com.pelsavia.FnPS.mediaplayer.MovieFileTest.concat;
import static com.pelsavia.FnPS.mediaplayer.MovieFileTest.header;
import static com.pelsavia.FnPS.mediaplayer.MovieFileTest.movie;
import static com.pelsavia.FnPS.mediaplayer.MovieFileTest.scrambledVersion0;
import static com.pelsavia.FnPS.mediaplayer.MovieFileTest.write;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaDataSource;
import android.media.MediaFormat;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;

import host.NativeEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileDescriptor;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {PlayerTest.ShadowDeviceMediaPlayer.class, PlayerTest.ShadowDeviceRetriever.class})
public class PlayerTest
{
    /** The device's player, which also keeps the range and the data source that it is handed. */
    @Implements(MediaPlayer.class)
    public static class ShadowDeviceMediaPlayer extends ShadowMediaPlayer
    {
        /**
         * Length from the last ranged setDataSource call; tests compare it with the part of the
         * file the wrapper chose to play.
         */
        long length;
        /**
         * Kept so readThrough can pull every byte the device would read through the wrapper's
         * source.
         */
        MediaDataSource media;

        @Implementation
        protected void setDataSource(FileDescriptor fd, long offset, long length) throws IOException
        {
            this.length = length;
            // The super call keeps ShadowMediaPlayer's own data source, which getDataSource()
            // returns to the tests.
            super.setDataSource(fd, offset, length);
        }

        @Implementation
        protected void setDataSource(MediaDataSource media) throws IOException
        {
            this.media = media;
            super.setDataSource(media);
        }
    }

    /** The device's metadata retriever, which counts those that are opened and not released. */
    @Implements(MediaMetadataRetriever.class)
    public static class ShadowDeviceRetriever extends ShadowMediaMetadataRetriever
    {
        /**
         * Static, so it is shared by every retriever in the run: raised on each open and lowered
         * on each release, so it returns to the value set at the start only when opens and
         * releases balance.
         */
        static int open;

        @Implementation
        protected void setDataSource(Context context, Uri uri)
        {
            open++;
            super.setDataSource(context, uri);
        }

        @Implementation
        protected void release()
        {
            open--;
        }
    }

    // The id every wrapper here is built with; states() fails if any state call names a different
    // player.
    private static final long PLAYER = 77;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;
    private Handler handler;

    @Before
    public void setUp()
    {
        // Drops earlier native calls so each test's counts and state lists hold only its own
        // calls.
        NativeEngine.clear();
        context = RuntimeEnvironment.getApplication();
        handler = new Handler(Looper.getMainLooper());
        // The device knows every movie of this test as 10 s long; offsets name the file ranges.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // With this transform a data source opened at offset 1024 equals toDataSource("fd@1024"),
        // whatever file it came from.
        DataSource.setFileDescriptorTransform((descriptor, offset) -> "fd@" + offset);
    }

    static MediaFormat track(String mime, int channels)
    {
        // The channel count is set only when channels > 0, so video tracks, built with 0, carry no
        // channel key.
        MediaFormat format = new MediaFormat();
        format.setString(MediaFormat.KEY_MIME, mime);
        if (channels > 0)
        {
            format.setInteger(MediaFormat.KEY_CHANNEL_COUNT, channels);
        }
        return format;
    }

    /** A movie file that the device's extractor knows: one video track and these audio tracks. */
    File knownMovie(String name, int... audioChannels) throws Exception
    {
        // 4000 distinct bytes; the extractor knows the tracks by path, not by content.
        File file = write(folder.newFile(name), movie(4000));
        MediaFormat video = track("video/avc", 0);
        video.setInteger(MediaFormat.KEY_FRAME_RATE, 30);
        // The video track is added first, so it is track 0, which the layout test expects as
        // videoTrackIndex.
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), video, new byte[0]);
        // Audio tracks follow in argument order, e.g. knownMovie(n, 8, 2) gives tracks video,
        // 8-channel, 2-channel.
        for (int channels : audioChannels)
        {
            ShadowMediaExtractor.addTrack(DataSource.toDataSource(file.getPath()), track("audio/mp4a-latm", channels), new byte[0]);
        }
        return file;
    }

    private static List<Integer> states()
    {
        List<Integer> states = new ArrayList<>();
        // Gathers the state argument of each playerStateChanged call in call order.
        for (NativeEngine.Call call : NativeEngine.calls("CPPMediaPlayerListener.playerStateChanged"))
        {
            assertEquals(PLAYER, call.arg(0));
            states.add((Integer) call.arg(1));
        }
        return states;
    }

    private static void assertStates(Integer... expected)
    {
        assertEquals(java.util.Arrays.asList(expected), states());
    }

    @Test
    public void videoHelperGivesDurationAndFrameRate() throws Exception
    {
        File file = knownMovie("helper.mp4", 2);
        // Duration metadata is given in milliseconds and keyed by path; 12345 ms is expected back
        // as 12.345 s.
        ShadowMediaMetadataRetriever.addMetadata(file.getPath(), MediaMetadataRetriever.METADATA_KEY_DURATION, "12345");

        assertEquals(12.345f, VideoHelper.getVideoDuration("file://" + file.getPath()), 0.0001f);
        // The frame rate comes from the video track's KEY_FRAME_RATE, set to 30 in knownMovie.
        assertEquals(30f, VideoHelper.getVideoFramerate("file://" + file.getPath()), 0f);

        // A file with one audio track and no duration metadata: the helper is expected to return
        // -1 for duration and -3 for frame rate, and -4 for a string that is no file uri.
        File audioOnly = write(folder.newFile("audio.m4a"), movie(10));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(audioOnly.getPath()), track("audio/mp4a-latm", 2), new byte[0]);
        assertEquals(-1f, VideoHelper.getVideoDuration("file://" + audioOnly.getPath()), 0f);
        assertEquals(-3f, VideoHelper.getVideoFramerate("file://" + audioOnly.getPath()), 0f);
        assertEquals(-4f, VideoHelper.getVideoFramerate("not a uri"), 0f);
    }

    @Test
    public void mediaInformationFlagsTheAudioTracksByTheirLayout() throws Exception
    {
        DummyPlayerWrapper player = new DummyPlayerWrapper(PLAYER, context, handler);
        ShadowDeviceRetriever.open = 0;
        // Each row pairs the channel counts of the audio tracks with the track IDs expected for
        // them; e.g. {8, 2} gives spatialized and diegetic, four stereo tracks give the four
        // angles, and a single 6-channel track or three stereo tracks give 0.
        int[][][] layouts = {
                {{8}, {PlayerWrapper.AUDIO_ALL_DIRECTIONS}},
                {{2}, {PlayerWrapper.AUDIO_VOICE_OVER_TRACK}},
                {{10}, {PlayerWrapper.AUDIO_TBE_8_2}},
                {{6}, {0}},
                {{8, 2}, {PlayerWrapper.AUDIO_TBE_8_2_SPATIALIZED, PlayerWrapper.AUDIO_TBE_8_2_DIEGETIC}},
                {{2, 2}, {PlayerWrapper.AUDIO_QUAD_FRONT, PlayerWrapper.AUDIO_QUAD_BACK}},
                {{2, 2, 2, 2}, {PlayerWrapper.AUDIO_0_STEREO, PlayerWrapper.AUDIO_90_STEREO, PlayerWrapper.AUDIO_180_STEREO, PlayerWrapper.AUDIO_270_STEREO}},
                {{2, 2, 2}, {0, 0, 0}},
        };
        for (int i = 0; i < layouts.length; i++)
        {
            PlayerWrapper.MediaInfo info = player.getMediaInformation("test", Uri.fromFile(knownMovie("layout" + i + ".mp4", layouts[i][0])));
            // numTracks counts the video track too: the {8, 2} row expects 3.
            assertEquals(1 + layouts[i][0].length, info.numTracks);
            assertEquals(0, info.videoTrackIndex);
            assertEquals(layouts[i][0].length, info.numAudioTracks);
            assertArrayEquals(layouts[i][0], info.numberChannels);
            assertArrayEquals("layout " + i, layouts[i][1], info.trackIDs);
        }
        // This file was never written or registered, so no tracks are found: count 0, video index
        // -1, no IDs.
        PlayerWrapper.MediaInfo unknown = player.getMediaInformation("test", Uri.fromFile(new File(folder.getRoot(), "unknown.mp4")));
        assertEquals(0, unknown.numTracks);
        assertEquals(-1, unknown.videoTrackIndex);
        assertEquals(0, unknown.trackIDs.length);
        // Every retriever opened by getMediaInformation in this test, including for the missing
        // file, has been released.
        assertEquals(0, ShadowDeviceRetriever.open);
    }

    @Test
    public void dummyPlayerRunsAFrameClockWithoutMedia() throws Exception
    {
        // Snapshot of the live threads, so threads started by the dummy clock can be told apart
        // later.
        java.util.Set<Thread> before = Thread.getAllStackTraces().keySet();
        DummyPlayerWrapper player = new DummyPlayerWrapper(PLAYER, context, handler);
        player.setContentUri(Uri.parse("file:///dummy"));
        player.initialize();
        assertTrue(player.initialized());
        player.setPlayWhenReady(true);
        assertTrue(player.isPlaying());
        NativeEngine.Call size = NativeEngine.calls("CPPMediaPlayerListener.videoSizeChanged").get(0);
        // The dummy reports a fixed video size of 3440 by 1536 as the second and third arguments.
        assertEquals(3440, size.arg(1));
        assertEquals(1536, size.arg(2));
        // Waits until the frame clock has produced at least three frames.
        DownloadTest.await(() -> NativeEngine.calls("CPPMediaPlayerListener.wrapperFrameAvailable").size() >= 3);
        assertTrue(NativeEngine.calls("CPPMediaPlayerListener.wrapperFrameAvailable").size() >= 3);
        player.setPlayWhenReady(false);
        assertFalse(player.isPlaying());
        // Play and pause again: no clock thread outlives its pause.
        for (int again = 0; again < 3; again++)
        {
            player.setPlayWhenReady(true);
            player.setPlayWhenReady(false);
        }
        // Waits until no thread named "pool-" that was not there at the start is still alive; that
        // prefix is the default naming of executor threads.
        DownloadTest.await(() -> Thread.getAllStackTraces().keySet().stream().noneMatch(thread -> !before.contains(thread) && thread.getName().startsWith("pool-")));
        int position = player.update();
        // The position moves in whole steps of 16666, and after three or more frames it is at
        // least three steps in.
        assertEquals(0, position % 16666);
        assertTrue(position >= 3 * 16666);

        player.seekTo(2000);
        // seekTo takes milliseconds and the position is given in microseconds: 2000 ms becomes
        // 2000000.
        assertEquals(2000000, player.getCurrentPosition());
        assertEquals(1, NativeEngine.calls("CPPMediaPlayerListener.onSeekCompleted").size());
        player.startMovie();
        assertEquals(1, NativeEngine.calls("CPPMediaPlayerListener.playbackIsReady").size());

        try
        {
            // Once initialized, the content uri can no longer be changed and an
            // IllegalStateException is thrown.
            player.setContentUri(Uri.parse("file:///other"));
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
        player.release();
        assertEquals(0, player.getCurrentPosition());
        // 1 after initialize, then 3 and 1 for each of the four play and pause pairs, and 0 from
        // release.
        assertStates(1, 3, 1, 3, 1, 3, 1, 3, 1, 0);
    }

    private MediaPlayerWrapper play(Uri uri)
    {
        MediaPlayerWrapper player = new MediaPlayerWrapper(PLAYER, context, handler);
        // The surface is attached before the uri is set and the player initialized.
        player.attachToSurface(new SurfaceTexture(1));
        player.setContentUri(uri);
        player.initialize();
        ShadowLooper.idleMainLooper();
        return player;
    }

    private static ShadowDeviceMediaPlayer device(MediaPlayerWrapper player)
    {
        // Reads the wrapper's private "mediaPlayer" field by reflection, so renaming that field
        // breaks these tests.
        return Shadow.extract(ReflectionHelpers.getField(player, "mediaPlayer"));
    }

    /** All that the device reads through the data source, in reads of 700 bytes. */
    private static byte[] readThrough(MediaDataSource media) throws IOException
    {
        // Reads from successive offsets in chunks of at most 700 bytes, so reads cross split-part
        // boundaries; with a 1000-byte first part the read at 700 covers bytes 700 to 1399.
        byte[] bytes = new byte[(int) media.getSize()];
        for (int read = 0; read < bytes.length; )
        {
            read += media.readAt(read, bytes, read, Math.min(700, bytes.length - read));
        }
        return bytes;
    }

    @Test
    public void mediaPlayerPlaysAPlainFileThroughItsStatesAndSeeks() throws Exception
    {
        File file = knownMovie("plain.mp4", 2);
        MediaPlayerWrapper player = play(Uri.fromFile(file));
        assertTrue(player.initialized());
        // A plain file is handed to the device as context and uri, not through a ranged descriptor
        // or a MediaDataSource.
        assertEquals(DataSource.toDataSource(context, Uri.fromFile(file)), device(player).getDataSource());

        player.setPlayWhenReady(true);
        assertTrue(player.isPlaying());
        // Info code 3 is MediaPlayer.MEDIA_INFO_VIDEO_RENDERING_START; sent twice, it is expected
        // to give only one wrapperFrameAvailable call.
        device(player).invokeInfoListener(3, 0);
        device(player).invokeInfoListener(3, 0);
        assertEquals(1, NativeEngine.calls("CPPMediaPlayerListener.wrapperFrameAvailable").size());
        // Idling 2 s moves the shadow player's clock, so the position reads 2000 ms as 2000000 µs.
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS);
        assertEquals(2000 * 1000, player.getCurrentPosition());

        player.seekTo(5000);
        ShadowLooper.idleMainLooper();
        assertEquals(5000 * 1000, player.getCurrentPosition());
        assertEquals(5000 * 1000, player.getLastPosition());
        assertEquals(1, NativeEngine.calls("CPPMediaPlayerListener.onSeekCompleted").size());

        // Idling 6 s from 5 s runs past the 10 s length set in setUp, so playback reaches its end
        // before release.
        ShadowLooper.idleMainLooper(6, TimeUnit.SECONDS);
        player.release();
        // The states as reported: 1 after prepare, 3 on play, 7 and 4 from the seek and the end of
        // playback, 0 on release.
        assertStates(1, 3, 7, 4, 0);
        assertEquals(0, player.getCurrentPosition());
        try
        {
            // A second release of the same wrapper is expected to throw.
            player.release();
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
    }

    @Test
    public void mediaPlayerReportsErrorsAndPausesBackToReady() throws Exception
    {
        MediaPlayerWrapper missing = new MediaPlayerWrapper(PLAYER, context, handler);
        Uri nowhere = Uri.fromFile(new File(folder.getRoot(), "missing.mp4"));
        // Makes the device's setDataSource throw IOException for this uri.
        ShadowMediaPlayer.addException(DataSource.toDataSource(context, nowhere), new java.io.IOException("no such movie"));
        List<ShadowMediaPlayer> devices = new ArrayList<>();
        // Collects each shadow player as it is created, so the one that failed can be inspected
        // afterwards.
        ShadowMediaPlayer.setCreateListener((created, shadow) -> devices.add(shadow));
        missing.setContentUri(nowhere);
        missing.initialize();
        assertFalse(missing.initialized());
        // A failed setup reports only state 2 and leaves the wrapper uninitialized.
        assertStates(2);
        // The player that could not be set up is released.
        assertEquals(ShadowMediaPlayer.State.END, devices.get(0).getState());
        NativeEngine.clear();

        MediaPlayerWrapper player = play(Uri.fromFile(knownMovie("error.mp4")));
        player.setPlayWhenReady(true);
        player.setPlayWhenReady(false);
        assertFalse(player.isPlaying());
        device(player).invokeErrorListener(MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
        // After prepare, play and pause (1, 3, 1), an error from the device is reported as state
        // 2.
        assertEquals(Integer.valueOf(2), states().get(3));
        assertEquals(java.util.Arrays.asList(1, 3, 1), states().subList(0, 3));
    }

    @Test
    public void byteRangeAndVersion1PlayTheirPartOfTheFile() throws Exception
    {
        File range = write(folder.newFile("range.mp4"), movie(5000));
        ShadowMediaExtractor.addTrack(DataSource.toDataSource(range.getPath()), track("video/avc", 0), new byte[0]);
        // The query parameters start and length choose a byte range: the device gets the
        // descriptor at offset 1024 with length 2048.
        MediaPlayerWrapper ranged = play(Uri.parse("file://" + range.getPath() + "?start=1024&length=2048"));
        assertEquals(DataSource.toDataSource("fd@1024"), device(ranged).getDataSource());
        assertEquals(2048, device(ranged).length);
        assertStates(1);

        // A version-1 header with value 300 on a 1020-byte file: the movie starts at 300 and runs
        // 1020 - 300 = 720 bytes.
        File version1 = write(folder.newFile("meta.mp4"), concat(header(1, 300), movie(1000)));
        MediaPlayerWrapper meta = play(Uri.fromFile(version1));
        assertEquals(DataSource.toDataSource("fd@300"), device(meta).getDataSource());
        assertEquals(720, device(meta).length);
        assertTrue(meta.initialized());

        // A version-1 movie inside a bigger file: its header at 7000, its 30000 bytes 512 after it.
        File packed = write(folder.newFile("packed.mp4"), concat(movie(7000), header(1, 512), new byte[492], movie(30000), movie(100)));
        // The range starts at the header, at 7000; its value 512 covers the 20 header bytes and
        // 492 padding bytes, so the movie starts at 7512, and its length is 30512 - 512 = 30000.
        MediaPlayerWrapper inside = play(Uri.parse("file://" + packed.getPath() + "?start=7000&length=30512"));
        assertEquals(DataSource.toDataSource("fd@7512"), device(inside).getDataSource());
        assertEquals(30000, device(inside).length);
    }

    @Test
    public void splitAndVersion0FilesPlayThroughADataSourceOrTheLocalServer() throws Exception
    {
        byte[] plain = movie(3000);
        File split = write(folder.newFile("split.mp4"), java.util.Arrays.copyOf(plain, 1000));
        write(folder.newFile("split.mp4_1"), java.util.Arrays.copyOfRange(plain, 1000, 3000));
        // A file with a "_1" part goes to the device as a MediaDataSource that joins the parts.
        MediaPlayerWrapper splitPlayer = play(Uri.fromFile(split));
        assertArrayEquals(plain, readThrough(device(splitPlayer).media));

        File scrambled = write(folder.newFile("scrambled.mp4"), scrambledVersion0(plain));
        // A version-0 file also goes through a MediaDataSource, which hands back the descrambled
        // bytes.
        MediaPlayerWrapper scrambledPlayer = play(Uri.fromFile(scrambled));
        assertArrayEquals(plain, readThrough(device(scrambledPlayer).media));

        // With SDK_INT set to 23, the wrapper serves the file from a local HTTP server and hands
        // its url to the device.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 23);
        MediaPlayerWrapper old = play(Uri.fromFile(scrambled));
        String served = device(old).getDataSource().toString();
        // Reads the shadow DataSource's private "dataSource" field to get the url the device was
        // given.
        String url = ReflectionHelpers.getField(device(old).getDataSource(), "dataSource");
        assertTrue(served, url.startsWith("http://127.0.0.1:"));
        try (InputStream in = new URL(url).openStream())
        {
            assertArrayEquals(plain, in.readAllBytes());
        }
        old.release();
        // Each of the three plays reports state 1; releasing the last one reports 0.
        assertStates(1, 1, 1, 0);
    }
}
