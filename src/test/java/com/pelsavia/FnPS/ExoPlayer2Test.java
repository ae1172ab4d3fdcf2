/*
 * Robolectric tests of ExoPlayer2Wrapper, playing files from a temporary folder or from a local
 * HTTP server, while host.NativeEngine records native listener and AudioSink calls. The helpers
 * movie, states, lastState and knownTracks come from ExoPlayerTest. start builds a wrapper, gives
 * it a DeviceTexture and a URI, initializes it, and idles the main looper for a second. As the
 * assertions use them, the reported states are 0 after release, 1 ready or paused, 2 error, 3
 * playing and 7 seeking.
 */
package com.pelsavia.FnPS;

import static com.pelsavia.FnPS.ExoPlayerTest.lastState;
import static com.pelsavia.FnPS.ExoPlayerTest.movie;
import static com.pelsavia.FnPS.ExoPlayerTest.states;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;

import com.google.android.exoplayer2.source.MediaSourceEventListener;
import com.google.android.exoplayer2.source.ProgressiveMediaSource;
import com.google.android.exoplayer2.source.dash.DashMediaSource;
import com.google.android.exoplayer2.source.hls.HlsMediaSource;
import com.google.android.exoplayer2.source.smoothstreaming.SsMediaSource;
import com.pelsavia.FnPS.exoplayer2.EventLogger;
import com.sun.net.httpserver.HttpServer;

import host.NativeEngine;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class ExoPlayer2Test
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private Context context;

    @Before
    public void setUp()
    {
        NativeEngine.clear();
        context = RuntimeEnvironment.getApplication();
    }

    private ExoPlayer2Wrapper start(Uri uri)
    {
        // Uses ExoPlayerTest's player id, which native listener calls carry as their first
        // argument, as videoSizeChanged shows.
        ExoPlayer2Wrapper player = new ExoPlayer2Wrapper(ExoPlayerTest.PLAYER, context, new Handler(Looper.getMainLooper()));
        player.attachToSurface(new DeviceTexture());
        player.setContentUri(uri);
        player.initialize();
        // One second of looper time for preparation to reach ready or error.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        return player;
    }

    /** The engine's texture as a device fills it: a latch takes the newest frame, stamped with its release time. */
    static class DeviceTexture extends SurfaceTexture
    {
        private long latched;

        DeviceTexture()
        {
            super(1);
        }

        @Override
        public void updateTexImage()
        {
            // Stamps the newly latched frame with the monotonic clock, and getTimestamp returns
            // that stamp. The stamp is 0 before the first update.
            latched = System.nanoTime();
        }

        @Override
        public long getTimestamp()
        {
            return latched;
        }
    }

    /** Each push as "source index:accepted". */
    private static List<String> pushes()
    {
        List<String> pushes = new ArrayList<>();
        for (NativeEngine.Call push : NativeEngine.calls("AudioSink.nativePushAudio"))
        {
            // arg(1) of a push is the source index, and arg(5) is whether the sink accepted the
            // buffer.
            pushes.add(push.arg(1) + ":" + push.arg(5));
        }
        return pushes;
    }

    @Test
    public void readyPollingEndsInReadyAndPlayingPushesTheAudioToEachTrackSink() throws Exception
    {
        ExoPlayer2Wrapper player = start(movie(folder));
        // Only ready was reported. The 10000 ms duration and the 1280×640 size come from the test
        // movie.
        assertEquals(Arrays.asList(1), states());
        assertEquals(10000, player.getDuration());
        assertEquals(Arrays.asList(ExoPlayerTest.PLAYER, 1280, 640), Arrays.asList(NativeEngine.calls("CPPMediaPlayerListener.videoSizeChanged").get(0).args));
        // Two sources, front quad then back quad, are created before nativeAllAudioSourcesCreated,
        // and each sink is flushed once.
        List<NativeEngine.Call> sources = NativeEngine.calls("CPPMediaPlayerListener.nativeCreateAudioSourceID");
        assertEquals(PlayerWrapper.AUDIO_QUAD_FRONT, sources.get(0).arg(1));
        assertEquals(PlayerWrapper.AUDIO_QUAD_BACK, sources.get(1).arg(1));
        assertEquals(1, NativeEngine.calls("CPPMediaPlayerListener.nativeAllAudioSourcesCreated").size());
        assertEquals(2, NativeEngine.calls("AudioSink.nativeFlushAudio").size());

        player.setPlayWhenReady(true);
        // Playing (3) is reported as soon as play is asked for.
        assertEquals(3, lastState());
        assertTrue(player.isPlaying());
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // In 100 ms two buffers each go to source 0 and then source 1, and all four pushes are
        // accepted.
        assertEquals(Arrays.asList("0:true", "1:true", "0:true", "1:true"), pushes());
        assertTrue(player.getLastAudioPresentationTimeUs() > 0);
        // Each frame-available call on the wrapper reaches native once.
        player.onFrameAvailable();
        assertEquals(1, NativeEngine.calls("CPPMediaPlayerListener.wrapperFrameAvailable").size());
    }

    @Test
    public void refusedAudioIsHeldAndResumedAtTheSourceThatRefusedUnlessASeekFlushesIt() throws Exception
    {
        ExoPlayer2Wrapper player = start(movie(folder));
        // Refuses the next push by overall count, which here is source 1's first buffer.
        NativeEngine.refusePush(NativeEngine.calls("AudioSink.nativePushAudio").size() + 1);
        player.setPlayWhenReady(true);
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        // The held buffer is retried at source 1, where it was refused, before the next buffer
        // starts again at source 0.
        assertEquals(Arrays.asList("0:true", "1:false", "1:true", "0:true", "1:true"), pushes());

        // After a seek, the next buffer goes to every source again, the first one first.
        NativeEngine.clear();
        File longer = folder.newFile("longer.mp4");
        ExoPlayerTest.knownTracks(DataSource.toDataSource(longer.getPath()), 16384);
        player = start(Uri.fromFile(longer));
        NativeEngine.refusePush(NativeEngine.calls("AudioSink.nativePushAudio").size() + 1);
        player.setPlayWhenReady(true);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        // After 10 ms, source 1 has refused its buffer and it is still held.
        assertEquals(Arrays.asList("0:true", "1:false"), pushes());
        // The seek flushes the held buffer, so playback resumes at source 0 with no retry to
        // source 1 first.
        player.seekTo(5000);
        ShadowLooper.idleMainLooper();
        player.setPlayWhenReady(true);
        ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList("0:true", "1:false", "0:true", "1:true"), pushes());
    }

    @Test
    public void seekCompletesThenUpdatesPlayToItsFrameAndPlaybackIsReadyThere() throws Exception
    {
        ExoPlayer2Wrapper player = start(movie(folder));
        // A seek past the end is clamped to the 10000 ms duration.
        player.seekTo(99999);
        assertEquals(10000, player.getLastSeekPosition());
        player.seekTo(5000);
        // State 7 and isSeeking hold until the looper completes the seek.
        assertEquals(7, lastState());
        assertTrue(player.isSeeking());
        ShadowLooper.idleMainLooper();
        assertEquals(1, NativeEngine.calls("CPPMediaPlayerListener.onSeekCompleted").size());
        // Before the frame at the target plays, update returns one microsecond short of 5000 ms,
        // i.e. 4999999 µs.
        assertEquals(5000 * 1000 - 1, player.update());

        // Up to 50 steps of 10 ms, each calling update, until native hears playbackIsReady.
        for (int frame = 0; frame < 50 && NativeEngine.calls("CPPMediaPlayerListener.playbackIsReady").isEmpty(); frame++)
        {
            ShadowLooper.idleMainLooper(10, TimeUnit.MILLISECONDS);
            player.update();
        }
        assertEquals(1, NativeEngine.calls("CPPMediaPlayerListener.playbackIsReady").size());
        // update then returns exactly 5000000 µs, and it still does 100 ms later because play was
        // not asked for.
        assertEquals(5000 * 1000, player.update());
        // It waits there, paused.
        ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
        assertEquals(5000 * 1000, player.update());
    }

    @Test
    public void uriThatFailsToLoadGivesErrorAndOneServedOverHttpPlays() throws Exception
    {
        // A missing local file ends in error (2).
        start(Uri.fromFile(new File(folder.getRoot(), "missing.mp4")));
        assertEquals(2, lastState());

        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        // The server answers /movie.mp4 with 200 and 1000 zero bytes, and any other path with 404
        // and no body. Port 0 lets the system pick a port.
        server.createContext("/", exchange -> {
            boolean found = exchange.getRequestURI().getPath().equals("/movie.mp4");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? 1000 : -1);
            exchange.getResponseBody().write(new byte[found ? 1000 : 0]);
            exchange.close();
        });
        server.start();
        try
        {
            String base = "http://127.0.0.1:" + server.getAddress().getPort();
            NativeEngine.clear();
            start(Uri.parse(base + "/lost.mp4"));
            // The 404 gives only an error, with no ready before it.
            assertEquals(Arrays.asList(2), states());

            NativeEngine.clear();
            // With knownTracks set up for the served URL, the 1000 bytes are read as the 10000 ms
            // movie.
            ExoPlayerTest.knownTracks(DataSource.toDataSource(base + "/movie.mp4"));
            ExoPlayer2Wrapper player = start(Uri.parse(base + "/movie.mp4"));
            assertEquals(Arrays.asList(1), states());
            assertEquals(10000, player.getDuration());
        }
        finally
        {
            server.stop(0);
        }
    }

    @Test
    public void loadErrorsPauseAndResumeUntilTheFourthInARowGivesError() throws Exception
    {
        ExoPlayer2Wrapper player = start(movie(folder));
        player.setPlayWhenReady(true);
        // The wrapper's logger is read by reflection so that load errors can be fed to it
        // directly.
        EventLogger logger = ReflectionHelpers.getField(player, "eventLogger");
        MediaSourceEventListener.LoadEventInfo load = new MediaSourceEventListener.LoadEventInfo(Uri.parse("http://127.0.0.1/segment"), 0);

        // An error reports a pause (1) that goes straight on to playing (3), as play is asked; the
        // resume 200 ms later ends the recovery.
        int before = states().size();
        logger.onLoadError(0, load, new IOException("lost"), false);
        assertEquals(Arrays.asList(1, 3), states().subList(before, states().size()));
        // The 200 ms idle lets the resume run, after which the next three errors in a row keep
        // playing and the fourth gives an error.
        ShadowLooper.idleMainLooper(200, TimeUnit.MILLISECONDS);

        for (int error = 1; error <= 3; error++)
        {
            logger.onLoadError(0, load, new IOException("lost"), false);
            assertEquals(3, lastState());
        }
        logger.onLoadError(0, load, new IOException("lost"), false);
        assertEquals(2, lastState());
        // The error (2) stays, and no resume follows it.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(2, lastState());
    }

    @Test
    public void eachStreamTypeGetsItsMediaSource()
    {
        ExoPlayer2Wrapper player = new ExoPlayer2Wrapper(ExoPlayerTest.PLAYER, context, new Handler(Looper.getMainLooper()));
        String[][] uris = {
                {"http://127.0.0.1/live/stream.ism/Manifest", SsMediaSource.class.getName()},
                {"http://127.0.0.1/live/stream.mpd", DashMediaSource.class.getName()},
                {"http://127.0.0.1/live/stream.m3u8", HlsMediaSource.class.getName()},
                {"http://127.0.0.1/movie.mp4", ProgressiveMediaSource.class.getName()},
        };
        for (String[] uriAndSource : uris)
        {
            player.setContentUri(Uri.parse(uriAndSource[0]));
            // Called by reflection with an empty string. The source class follows the URI:
            // .ism/Manifest gives SmoothStreaming, .mpd gives DASH, .m3u8 gives HLS, and anything
            // else gives progressive.
            Object source = ReflectionHelpers.callInstanceMethod(player, "buildMediaSource", ReflectionHelpers.ClassParameter.from(String.class, ""));
            assertEquals(uriAndSource[1], source.getClass().getName());
        }
    }

    @Test
    public void releaseGivesPreInitAlsoBeforeReadyAndThePlayerStartsAgain() throws Exception
    {
        ExoPlayer2Wrapper player = start(movie(folder));
        player.release();
        // Release reports 0 and leaves the wrapper uninitialized.
        assertEquals(0, lastState());
        assertFalse(player.initialized());

        // Released while it still waits to be ready: no timeout follows, and it starts again.
        NativeEngine.clear();
        player.attachToSurface(new DeviceTexture());
        player.setContentUri(movie(folder));
        player.initialize();
        player.release();
        // The looper is idled past initTimeOut, yet the timeout that initialize set adds no state
        // after release, so only 0 is recorded.
        ShadowLooper.idleMainLooper(ExoPlayer2Wrapper.initTimeOut + 1000, TimeUnit.MILLISECONDS);
        assertEquals(Arrays.asList(0), states());
        player.attachToSurface(new DeviceTexture());
        player.setContentUri(movie(folder));
        // The same wrapper can be attached, given a URI and initialized again, and it reaches
        // ready (1).
        player.initialize();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        assertEquals(Arrays.asList(0, 1), states());
    }
}
