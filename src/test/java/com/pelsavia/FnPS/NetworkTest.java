package com.pelsavia.FnPS;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import host.NativeEngine;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNetworkInfo;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.List;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class NetworkTest
{
    /**
     * 0x7f sets the seven low bits; the tests rely on it being the union of the seven connection
     * flags, so ALL & ~flag is every flag but one.
     */
    private static final int ALL = 0x7f;

    /**
     * The server handler reads these fields when a request arrives, so the cancel test can replace
     * them with fresh latches before each fetch.
     */
    private CountDownLatch canceled = new CountDownLatch(1);
    private CountDownLatch finished = new CountDownLatch(1);
    /**
     * Written on the server's thread and read on the test thread, hence volatile.
     */
    private volatile int client;
    private Context context;
    private HttpServer server;
    private String base;

    @Before
    public void setUp() throws Exception
    {
        NativeEngine.clear();
        context = RuntimeEnvironment.getApplication();
        connect(ConnectivityManager.TYPE_WIFI);

        // Port 0 lets the system pick a free port, read back below for base; backlog 0 takes the
        // system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/text", exchange -> reply(exchange, 200, "first\nsecond"));
        server.createContext("/missing", exchange -> reply(exchange, 404, "no"));
        server.createContext("/elsewhere", exchange -> {
            // Redirects to /text on the same port under the name localhost, so URLObjectExists can
            // be checked on a 302.
            exchange.getResponseHeaders().add("Location", "http://localhost:" + server.getAddress().getPort() + "/text");
            reply(exchange, 302, "");
        });
        // One line, then, once the fetch is cancelled, 40 lines of 1 KB, and the end only later.
        server.createContext("/slow", exchange -> {
            client = exchange.getRemoteAddress().getPort();
            // A length of 0 makes HttpServer send a chunked body of unknown length, so the client
            // cannot tell where it ends until the stream closes.
            exchange.sendResponseHeaders(200, 0);
            OutputStream body = exchange.getResponseBody();
            body.write("line\n".getBytes(StandardCharsets.UTF_8));
            // Flushing gets the first line to the client before the handler blocks on the latch.
            body.flush();
            try
            {
                canceled.await(5, TimeUnit.SECONDS);
                for (int line = 0; line < 40; line++)
                {
                    // Each line is 255 copies of "rest", 1020 bytes, plus two newlines: 1022
                    // bytes, 40880 over the 40 lines, all sent only after the fetch is cancelled.
                    body.write(("rest".repeat(255) + "\n\n").getBytes(StandardCharsets.UTF_8));
                    body.flush();
                }
                // Keeps the response open until the test has checked the connection, so a closed
                // socket can only come from the client side.
                finished.await(5, TimeUnit.SECONDS);
            }
            catch (InterruptedException e)
            {
                // Restores the interrupt flag that catching the exception cleared.
                Thread.currentThread().interrupt();
            }
            body.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void tearDown()
    {
        server.stop(0);
    }

    private static void reply(HttpExchange exchange, int code, String body) throws java.io.IOException
    {
        byte[] bytes = body.getBytes(StandardCharsets.UTF_8);
        // -1 tells HttpServer there is no body, for a HEAD request or an empty reply such as the
        // 302; otherwise the exact length is sent.
        exchange.sendResponseHeaders(code, "HEAD".equals(exchange.getRequestMethod()) || bytes.length == 0 ? -1 : bytes.length);
        if (!"HEAD".equals(exchange.getRequestMethod()))
        {
            exchange.getResponseBody().write(bytes);
        }
        exchange.close();
    }

    private void connect(int type)
    {
        ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        // A negative type stands for no active network at all.
        shadowOf(manager).setActiveNetworkInfo(type < 0 ? null
                : ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, type, 0, true, NetworkInfo.State.CONNECTED));
    }

    private static List<NativeEngine.Call> reports(String name)
    {
        return NativeEngine.calls("HTTP_fetcher." + name);
    }

    /** Whether this process has a connection open from the given local port. */
    private static boolean connected(int port) throws Exception
    {
        // Each row of these Linux tables gives the local address as hex IP:PORT in field 1 and the
        // socket state in field 3, where 01 is established. Port 54321 is matched as ":D431", and
        // the header row has "st" in field 3, so it never matches.
        for (String table : new String[] {"/proc/net/tcp", "/proc/net/tcp6"})
        {
            for (String line : Files.readAllLines(Paths.get(table)))
            {
                String[] fields = line.trim().split("\\s+");
                if (fields[3].equals("01") && fields[1].endsWith(String.format(":%04X", port)))
                {
                    return true;
                }
            }
        }
        return false;
    }

    /** Whether this process still holds the file open. */
    private static boolean isOpen(File file) throws Exception
    {
        // Each entry in /proc/self/fd is a symbolic link to what the descriptor has open, compared
        // here with the file's canonical path.
        try (DirectoryStream<Path> descriptors = Files.newDirectoryStream(Paths.get("/proc/self/fd")))
        {
            for (Path descriptor : descriptors)
            {
                try
                {
                    // A descriptor closed between listing and reading throws IOException and is
                    // skipped.
                    if (Files.readSymbolicLink(descriptor).toString().equals(file.getCanonicalPath()))
                    {
                        return true;
                    }
                }
                catch (java.io.IOException closedMeanwhile)
                {
                }
            }
        }
        return false;
    }

    private static void finish(HTTP_fetcher fetcher) throws Exception
    {
        // A null future is skipped; otherwise the wait is bounded at 10 s, and a failed or
        // timed-out task fails the test through the thrown exception.
        Future<String> task = fetcher.future;
        if (task != null)
        {
            task.get(10, TimeUnit.SECONDS);
        }
    }

    @Test
    public void connectionMatchesOnlyTheFlaggedTypes()
    {
        // Each connection type is paired with the one flag that must accept it.
        int[][] typesAndFlags = {
                {ConnectivityManager.TYPE_BLUETOOTH, NetworkConnectivity.CONNECTION_FLAG_BLUETOOTH},
                {ConnectivityManager.TYPE_ETHERNET, NetworkConnectivity.CONNECTION_FLAG_ETHERNET},
                {ConnectivityManager.TYPE_MOBILE, NetworkConnectivity.CONNECTION_FLAG_MOBILE},
                {ConnectivityManager.TYPE_MOBILE_DUN, NetworkConnectivity.CONNECTION_FLAG_MOBILE_DUN},
                {ConnectivityManager.TYPE_VPN, NetworkConnectivity.CONNECTION_FLAG_VPN},
                {ConnectivityManager.TYPE_WIFI, NetworkConnectivity.CONNECTION_FLAG_WIFI},
                {ConnectivityManager.TYPE_WIMAX, NetworkConnectivity.CONNECTION_FLAG_WIMAX},
        };
        for (int[] typeAndFlag : typesAndFlags)
        {
            connect(typeAndFlag[0]);
            assertTrue("type " + typeAndFlag[0], NetworkConnectivity.isConnectionMatching(context, typeAndFlag[1]));
            // All the other flags together must still not accept this type.
            assertFalse("type " + typeAndFlag[0], NetworkConnectivity.isConnectionMatching(context, ALL & ~typeAndFlag[1]));
        }
        // With no active network, even all flags together do not match.
        connect(-1);
        assertFalse(NetworkConnectivity.isConnectionMatching(context, ALL));
    }

    @Test
    public void networkHandlerReportsTheTypeUntilDeinitialized()
    {
        FnPNetworkHandler handler = new FnPNetworkHandler();
        // Initializing reports the current connection at once, which gives the first report,
        // "wifi", before any broadcast.
        handler.initialize(context);
        connect(ConnectivityManager.TYPE_MOBILE);
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();
        connect(-1);
        // forceUpdate reports without a broadcast, and with no network the type is the empty
        // string.
        handler.forceUpdate();
        handler.deinitialize();
        // After deinitialize a broadcast no longer produces a report, so three reports remain.
        context.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        ShadowLooper.idleMainLooper();

        List<NativeEngine.Call> reports = NativeEngine.calls("FnPNetworkHandler.nativeOnReportConnectivityChange");
        assertEquals(3, reports.size());
        assertEquals("wifi", reports.get(0).arg(0));
        assertEquals("mobile", reports.get(1).arg(0));
        assertEquals("", reports.get(2).arg(0));
    }

    @Test
    public void fetchToAStringSetsContentThenReportsCompletion() throws Exception
    {
        // The completion report's argument 0 must equal this buffer, the one handed to create.
        ByteBuffer data = ByteBuffer.allocateDirect(8);
        HTTP_fetcher fetcher = HTTP_fetcher.create(data, context);
        fetcher.startDownloading(base + "/text", NetworkConnectivity.CONNECTION_FLAG_WIFI);
        long start = System.nanoTime();
        // waitForCompletion blocks until the fetch has ended, bounded here at 10 s by the check
        // below.
        fetcher.waitForCompletion();
        assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));

        // The body is read by lines and each is ended with a newline, so "first\nsecond" becomes
        // "first\nsecond\n".
        assertEquals("first\nsecond\n", fetcher.content);
        assertEquals(1, reports("nativeHTTPFetcherReportDownloadCompleted").size());
        assertEquals(data, reports("nativeHTTPFetcherReportDownloadCompleted").get(0).arg(0));
        assertTrue(reports("nativeHTTPFetcherReportError").isEmpty());
    }

    @Test
    public void fetchToAFileWritesItWhole() throws Exception
    {
        byte[] movie = new byte[5000];
        for (int i = 0; i < movie.length; i++)
        {
            // Byte values i * 7 wrap around in a byte, so any shifted or dropped byte shows up in
            // the comparison.
            movie[i] = (byte) (i * 7);
        }
        server.createContext("/movie.bin", exchange -> {
            // A fixed length of 5000 bytes, so the client knows where the file ends.
            exchange.sendResponseHeaders(200, movie.length);
            exchange.getResponseBody().write(movie);
            exchange.close();
        });
        File destination = new File(context.getFilesDir(), "movie.bin");

        HTTP_fetcher fetcher = HTTP_fetcher.create(ByteBuffer.allocateDirect(8), context);
        fetcher.startDownloading(base + "/movie.bin", destination.getPath(), NetworkConnectivity.CONNECTION_FLAG_WIFI);
        finish(fetcher);

        assertArrayEquals(movie, Files.readAllBytes(destination.toPath()));
        assertEquals(1, reports("nativeHTTPFetcherReportDownloadCompleted").size());
    }

    @Test
    public void refusedConnectionTypeReportsNetworkUnavailableThenError() throws Exception
    {
        HTTP_fetcher fetcher = HTTP_fetcher.create(ByteBuffer.allocateDirect(8), context);
        // The faked network is WIFI, but only MOBILE is allowed.
        fetcher.startDownloading(base + "/text", NetworkConnectivity.CONNECTION_FLAG_MOBILE);
        finish(fetcher);

        List<NativeEngine.Call> calls = NativeEngine.calls();
        // Keeps only this fetcher's reports so their order can be checked: network unavailable
        // first, then the error.
        calls.removeIf(call -> !call.name.startsWith("HTTP_fetcher."));
        assertEquals(2, calls.size());
        assertEquals("HTTP_fetcher.nativeHTTPFetcherReportNetworkUnavailable", calls.get(0).name);
        assertEquals("HTTP_fetcher.nativeHTTPFetcherReportError", calls.get(1).name);
        assertEquals("No authorized connection", fetcher.error);
        assertNull(fetcher.content);
    }

    @Test
    public void badUrlAndHttpFailureReportErrors() throws Exception
    {
        HTTP_fetcher fetcher = HTTP_fetcher.create(ByteBuffer.allocateDirect(8), context);
        // A URL with no scheme fails before any download starts, so the error is already reported
        // without waiting.
        fetcher.startDownloading("no scheme", ALL);
        assertEquals(1, reports("nativeHTTPFetcherReportError").size());
        assertTrue(fetcher.error, fetcher.error.contains("MalformedURLException"));

        // A 404 surfaces as FileNotFoundException, which HttpURLConnection throws when the body of
        // an error status is read.
        fetcher.startDownloading(base + "/missing", ALL);
        finish(fetcher);
        assertEquals(2, reports("nativeHTTPFetcherReportError").size());
        assertTrue(fetcher.error, fetcher.error.contains("FileNotFoundException"));

        // Fetching the same 404 into a file also ends in an error, and none of the three attempts
        // reports completion.
        fetcher.startDownloading(base + "/missing", new File(context.getFilesDir(), "missing").getPath(), ALL);
        finish(fetcher);
        assertEquals(3, reports("nativeHTTPFetcherReportError").size());
        assertTrue(reports("nativeHTTPFetcherReportDownloadCompleted").isEmpty());
    }

    @Test
    public void cancelStopsAFetchWithNoCompletionClosesItAndWaitReturnsOnceThePoolEnds() throws Exception
    {
        File destination = new File(context.getFilesDir(), "slow.bin");
        // The same cancel sequence runs once for a fetch to a string and once for a fetch to a
        // file.
        for (boolean toFile : new boolean[] {false, true})
        {
            // Fresh latches for each pass; the server handler picks up whichever pair is current
            // when the request arrives.
            canceled = new CountDownLatch(1);
            finished = new CountDownLatch(1);
            HTTP_fetcher fetcher = HTTP_fetcher.create(ByteBuffer.allocateDirect(8), context);
            if (toFile)
            {
                fetcher.startDownloading(base + "/slow", destination.getPath(), ALL);
            }
            else
            {
                fetcher.startDownloading(base + "/slow", ALL);
            }
            // Gives the fetch time to connect and receive the first line, so the cancel hits a
            // fetch in progress.
            Thread.sleep(200);

            fetcher.cancelDownloading();
            // Releases the server only after the cancel, so the 40 lines reach a fetch that is
            // already cancelled.
            canceled.countDown();
            long start = System.nanoTime();
            fetcher.waitForCompletion();
            assertTrue(System.nanoTime() - start < TimeUnit.SECONDS.toNanos(10));
            // The connection, and the file, are closed by the time the worker ends.
            assertFalse("connection of the " + (toFile ? "file" : "text") + " fetch", connected(client));
            assertFalse(isOpen(destination));
            // Lets the server end the response once the checks are done.
            finished.countDown();

            assertNull(fetcher.content);
            assertTrue(reports("nativeHTTPFetcherReportDownloadCompleted").isEmpty());
            // A cancelled fetch keeps no content, reports no completion and has urlString reset to
            // the empty string.
            assertEquals("", fetcher.urlString);
        }
    }

    @Test
    public void urlHelperChecksFetchesAndReads() throws Exception
    {
        // Existence is true only for the 200; a 404, a redirect and a refused connection on port 1
        // all give false.
        assertTrue(URL_helper.URLObjectExists(base + "/text"));
        assertFalse(URL_helper.URLObjectExists(base + "/missing"));
        assertFalse(URL_helper.URLObjectExists(base + "/elsewhere"));
        assertFalse(URL_helper.URLObjectExists("http://127.0.0.1:1/none"));

        URLConnection connection = URL_helper.getURLObject("test", base + "/text");
        assertNotNull(connection);
        assertEquals(200, ((HttpURLConnection) connection).getResponseCode());
        ((HttpURLConnection) connection).disconnect();
        // getURLObject returns a connection for a 200 and null for a 404.
        assertNull(URL_helper.getURLObject("test", base + "/missing"));

        // readURLContent joins the lines with nothing between them, so "first\nsecond" reads as
        // "firstsecond", and it gives null on a 404.
        assertEquals("firstsecond", URL_helper.readURLContent("test", base + "/text"));
        assertNull(URL_helper.readURLContent("test", base + "/missing"));
    }

    @Test
    public void regexGivesGroupsOfAWholeMatchOrNothing()
    {
        FnPRegex regex = FnPRegex.create(ByteBuffer.allocateDirect(1), "(\\w+)-(\\d+)");
        // A match returns group 0, the whole input, then each captured group in order.
        assertArrayEquals(new String[] {"movie-42", "movie", "42"}, regex.matches("movie-42"));
        // The pattern must match the whole input; matching only a prefix gives null.
        assertNull(regex.matches("movie-42 trailer"));
        assertNull(regex.error);

        FnPRegex bad = FnPRegex.create(ByteBuffer.allocateDirect(1), "(unclosed");
        // An invalid pattern leaves thePattern null and keeps the exception's text in error;
        // matching then gives null.
        assertNull(bad.thePattern);
        assertTrue(bad.error, bad.error.startsWith("java.util.regex.PatternSyntaxException: Unclosed group"));
        assertNull(bad.matches("(unclosed"));
    }
}
