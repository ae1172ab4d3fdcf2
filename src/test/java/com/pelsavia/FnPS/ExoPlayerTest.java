/*
 * Robolectric tests that drive ExoPlayerWrapper over a shadow media source with one 1280x640 video
 * track and two stereo audio tracks. They then check what reached the native side through the
 * calls NativeEngine records: audio sources, video size, state changes, audio pushes, seeks and
 * release. start() builds each player on the main looper and lets one posted task run before
 * choosing play or pause. It then idles a second, so every test begins after initialization.
 * States are read as argument 1 of the recorded playerStateChanged calls, and setUp clears the
 * record so counts see only the current test.
 */
package com.pelsavia.FnPS;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.media.MediaFormat;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer.MediaCodecAudioTrackRenderer;
import com.pelsavia.FnPS.exoplayer.MediaCodecAudioProxy;

import host.NativeEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaExtractor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayerTest
{
    /**
     * Native instance id handed to the wrapper; the tests expect it back as argument 0 of audio
     * pushes and of videoSizeChanged.
     */
    static final long PLAYER = 51;

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp()
    {
        NativeEngine.clear();
        context = RuntimeEnvironment.getApplication();
    }

    /** A 10 s movie that the device's extractor knows: 1280x640 video and two stereo tracks of 8 KB of samples. */
    static Uri movie(TemporaryFolder folder) throws Exception
    {
        // The name counts what the temporary folder already holds, so the first call gives
        // movie0.mp4 and a second one movie1.mp4 instead of reusing it. The file itself stays
        // empty; its tracks come from the shadow extractor registered for its path.
        File file = folder.newFile("movie" + folder.getRoot().list().length + ".mp4");
        knownTracks(DataSource.toDataSource(file.getPath()));
        return Uri.fromFile(file);
    }

    static void knownTracks(DataSource source)
    {
        knownTracks(source, 8192);
    }

    /**
     * Durations are in microseconds, so 10_000_000 is the 10 s that getDuration reports as 10000.
     * Each audio track carries audioBytes zero samples; with 8192 bytes and 4096-byte pushes that
     * makes two pushes per track.
     */
    static void knownTracks(DataSource source, int audioBytes)
    {
        MediaFormat video = MediaFormat.createVideoFormat("video/avc", 1280, 640);
        video.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
        ShadowMediaExtractor.addTrack(source, video, new byte[0]);
        for (int track = 0; track < 2; track++)
        {
            MediaFormat audio = MediaFormat.createAudioFormat("audio/mp4a-latm", 48000, 2);
            audio.setLong(MediaFormat.KEY_DURATION, 10_000_000L);
            ShadowMediaExtractor.addTrack(source, audio, new byte[audioBytes]);
        }
    }

    static List<Object> states()
    {
        return NativeEngine.args("CPPMediaPlayerListener.playerStateChanged", 1);
    }

    static int lastState()
    {
        List<Object> states = states();
        // -1 stands for no state reported yet, so the assertions fail on a value instead of on an
        // empty list.
        return states.isEmpty() ? -1 : (Integer) states.get(states.size() - 1);
    }

    private ExoPlayerWrapper start(Uri uri, boolean play)
    {
        // The handler runs on the main looper, so nothing the wrapper posts happens until
        // ShadowLooper runs it.
        ExoPlayerWrapper player = new ExoPlayerWrapper(PLAYER, context, new Handler(Looper.getMainLooper()));
        player.attachToSurface(new SurfaceTexture(1));
        player.setContentUri(uri);
        player.initialize();
        // The engine asks for play once initialization has run on the handler.
        ShadowLooper.runMainLooperOneTask();
        player.setPlayWhenReady(play);
        // Advances one second of looper time so preparation, and playback start when asked for,
        // have run before the test looks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return player;
    }

    @Test
    public void initializationAnnouncesTheAudioSourcesAndReadinessEndsInReady() throws Exception
    {
        ExoPlayerWrapper player = start(movie(folder), false);

        List<NativeEngine.Call> sources = NativeEngine.calls("CPPMediaPlayerListener.nativeCreateAudioSourceID");
        assertEquals(2, sources.size());
        assertEquals(PlayerWrapper.AUDIO_QUAD_FRONT, sources.get(0).arg(1));
        assertEquals(PlayerWrapper.AUDIO_QUAD_BACK, sources.get(1).arg(1));
        assertEquals(1, NativeEngine.calls("CPPMediaPlayerListener.nativeAllAudioSourcesCreated").size());
        NativeEngine.Call size = NativeEngine.calls("CPPMediaPlayerListener.videoSizeChanged").get(0);
        // Arrays.asList boxes PLAYER as Long and the sizes as Integer, matching the recorded
        // arguments type for type.
        assertEquals(Arrays.asList(PLAYER, 1280, 640), Arrays.asList(size.args));
        assertEquals(1, lastState());
        assertTrue(player.initialized());
        assertFalse(player.isPlaying());
        assertEquals(10000, player.getDuration());
    }

    @Test
    public void playingPushesEachTrackToItsSinkWithTheFirstAsTimeSource() throws Exception
    {
        ExoPlayerWrapper player = start(movie(folder), true);
        assertEquals(3, lastState());
        assertTrue(player.isPlaying());
        // Another 100 ms of looper time lets the renderers push their audio.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);

        Set<Object> pushed = new HashSet<>();
        for (NativeEngine.Call push : NativeEngine.calls("AudioSink.nativePushAudio"))
        {
            assertEquals(PLAYER, push.arg(0));
            assertEquals(4096, push.arg(4));
            pushed.add(push.arg(1));
        }
        assertEquals(new HashSet<>(Arrays.asList(0, 1)), pushed);
        // Two tracks of 8192 bytes at 4096 per push give exactly 4 pushes, 2 for each of the sink
        // indexes 0 and 1.
        assertEquals(4, NativeEngine.calls("AudioSink.nativePushAudio").size());

        // Reads the private renderer array; only the first track's audio proxy is marked as the
        // time source.
        MediaCodecAudioTrackRenderer[] audio = ReflectionHelpers.getField(player, "audioRenderers");
        assertTrue((Boolean) ReflectionHelpers.getField(((MediaCodecAudioProxy) audio[0]).getAudioTrackProxy(), "isTimeSource"));
        assertFalse((Boolean) ReflectionHelpers.getField(((MediaCodecAudioProxy) audio[1]).getAudioTrackProxy(), "isTimeSource"));
        assertTrue(player.getCurrentPosition() > 0);

        player.setPlayWhenReady(false);
        // Pausing changes the reported state at once, with no looper idle in between.
        assertEquals(1, lastState());
    }

    @Test
    public void seekWhilePlayingGivesItsFrameAndPlaysOnAndASeekIsClampedToTheDuration() throws Exception
    {
        ExoPlayerWrapper player = start(movie(folder), true);
        int before = states().size();
        player.seekTo(4000);
        // The frame for the new position is reported during seekTo itself, in microseconds: 4000
        // ms becomes 4000000.
        assertEquals(4000 * 1000, NativeEngine.last("CPPMediaPlayerListener.wrapperFrameAvailable").arg(2));
        ShadowLooper.idleMainLooper();
        // Only the states after the seek are compared, sliced from the count taken before it.
        assertEquals(Arrays.asList(7, 5, 1, 3), states().subList(before, states().size()));
        assertTrue(player.isPlaying());

        player.seekTo(99999);
        // 99999 ms is past the 10000 ms duration, so the position becomes the end, 10000000 µs.
        assertEquals(10000 * 1000, player.getLastPosition());
        assertEquals(2, NativeEngine.calls("CPPMediaPlayerListener.onSeekCompleted").size());
        player.seekTo(10000);
        // A further seek to 10000, the position already reached, brings no new onSeekCompleted.
        assertEquals(2, NativeEngine.calls("CPPMediaPlayerListener.onSeekCompleted").size());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(4, lastState());
    }

    @Test
    public void unreadableSourceGivesError() throws Exception
    {
        ExoPlayerWrapper player = start(Uri.fromFile(new File(folder.getRoot(), "missing.mp4")), false);
        // A missing file yields these three states and leaves the player uninitialized.
        assertEquals(Arrays.asList(7, 2, 0), states());
        assertFalse(player.initialized());
    }

    @Test
    public void releaseGivesPreInitAndASecondReleaseThrows() throws Exception
    {
        ExoPlayerWrapper player = start(movie(folder), false);
        player.release();
        assertEquals(0, lastState());
        assertFalse(player.initialized());
        try
        {
            // The second release must throw IllegalStateException; reaching fail() means it did
            // not.
            player.release();
            fail();
        }
        catch (IllegalStateException expected)
        {
        }
    }
}
