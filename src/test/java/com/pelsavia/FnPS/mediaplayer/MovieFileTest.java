/*
 * Tests the mediaplayer package's file readers and streaming server on files built in a temporary
 * folder, and publishes the static helpers that PlayerTest reuses. movie() gives bytes that depend
 * on position, so a read from the wrong place shows up as an array mismatch; header() and
 * scrambledVersion0() build the container layouts that the readers detect, and write() stores the
 * bytes. Files named name, name_1, name_2 are read as one movie by SplittenFileInputStream. The
 * tests check lengths, skips in both directions, byte ranges, descrambling, the version-1 meta
 * value, reads at any offset through the two data sources, and whole and ranged HTTP responses.
 */
package com.pelsavia.FnPS.mediaplayer;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class MovieFileTest
{
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /** Movie bytes that tell each position apart. */
    public static byte[] movie(int length)
    {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++)
        {
            // i * 31 repeats modulo 256 every 256 positions, so i / 256 is added to tell those
            // apart: i = 0 gives 0 and i = 256 gives 7937, whose low byte is 1.
            bytes[i] = (byte) (i * 31 + i / 256);
        }
        return bytes;
    }

    public static byte[] concat(byte[]... parts)
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (byte[] part : parts)
        {
            out.write(part, 0, part.length);
        }
        return out.toByteArray();
    }

    /** "FnPC" and the 8-byte big-endian value that follows it. */
    public static byte[] header(long version, long value)
    {
        // 20 bytes: the four magic letters, then version and value each as 8 big-endian bytes;
        // header(1, 300) has byte 11 = 1 and bytes 18 and 19 = 0x01 and 0x2C.
        byte[] bytes = new byte[20];
        bytes[0] = 'F';
        bytes[1] = 'n';
        bytes[2] = 'P';
        bytes[3] = 'C';
        for (int i = 0; i < 8; i++)
        {
            bytes[4 + i] = (byte) (version >>> (56 - 8 * i));
            bytes[12 + i] = (byte) (value >>> (56 - 8 * i));
        }
        return bytes;
    }

    /**
     * A version-0 file: the header, 32 key bytes whose words end in 01 02 03 (key 0x010203), and
     * the movie with its first 1024 bytes scrambled as the format says.
     */
    public static byte[] scrambledVersion0(byte[] plain)
    {
        byte[] keyBytes = new byte[32];
        keyBytes[5] = 1;
        keyBytes[6] = 2;
        keyBytes[7] = 3;
        long key = 0x010203;
        byte[] body = plain.clone();
        for (int i = 0; i < Math.min(1024, body.length); i++)
        {
            // Subtracts ((i + key) * 26) % 131 from the unsigned byte and keeps the low 8 bits; at
            // i = 0 that is 1717326 % 131 = 47, so a plain 0 is stored as 209.
            body[i] = (byte) ((body[i] & 0xFF) - (int) ((i + key) * 26) % 131);
        }
        // Only the first 12 header bytes (magic and version 0) are kept, so the file is 12 + 32 +
        // plain.length long: 3044 for 3000 bytes.
        return concat(Arrays.copyOf(header(0, 0), 12), keyBytes, body);
    }

    public static File write(File file, byte[] bytes) throws Exception
    {
        Files.write(file.toPath(), bytes);
        return file;
    }

    static byte[] readAll(InputStream in, int chunk) throws Exception
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[chunk];
        int count;
        // Stops on the first read that gives 0 or -1, so a stream that ever returns 0 is cut short
        // there.
        while ((count = in.read(buffer, 0, chunk)) > 0)
        {
            out.write(buffer, 0, count);
        }
        return out.toByteArray();
    }

    @Test
    public void splitPartsReadAsOneStreamWithSkipsBothWays() throws Exception
    {
        byte[] whole = movie(1700);
        File first = write(folder.newFile("movie.mp4"), Arrays.copyOfRange(whole, 0, 700));
        write(folder.newFile("movie.mp4_1"), Arrays.copyOfRange(whole, 700, 1400));
        write(folder.newFile("movie.mp4_2"), Arrays.copyOfRange(whole, 1400, 1700));
        // With no "_3" part the chain stops after "_2", so this "_4" file is not part of the
        // movie.
        write(folder.newFile("movie.mp4_4"), movie(10));

        SplittenFileInputStream stream = new SplittenFileInputStream(first.getPath(), true);
        assertFalse(stream.isNormalFile());
        assertEquals(-1, stream.scrambledVersion());
        assertEquals(1700, stream.length());
        assertArrayEquals(whole, readAll(stream, 300));

        // From the end at 1700, skipping back 900 lands at 800.
        assertEquals(-900, stream.skip(-900));
        assertEquals(800, stream.getCurrentPosition());
        assertEquals(whole[800] & 0xFF, stream.read());
        assertEquals(600, stream.skip(600));
        // After reading byte 800 the position is 801, and a skip of 600 reaches 1401.
        assertEquals(whole[1401] & 0xFF, stream.read());
        // From 1402 only 298 bytes are left to 1700, so a skip of 1000 moves 298.
        assertEquals(298, stream.skip(1000));
        assertEquals(-1, stream.read());
        stream.close();

        // A part bigger than one 512 KB read, read with a bigger buffer.
        byte[] big = movie(700 * 1024);
        File bigFirst = write(folder.newFile("big.mp4"), Arrays.copyOfRange(big, 0, 600 * 1024));
        write(folder.newFile("big.mp4_1"), Arrays.copyOfRange(big, 600 * 1024, big.length));
        assertArrayEquals(big, readAll(new SplittenFileInputStream(bigFirst.getPath(), true), 1024 * 1024));
    }

    @Test
    public void byteRangeUsesOnlyThatPartOfTheFirstFile() throws Exception
    {
        byte[] whole = movie(3000);
        File file = write(folder.newFile("range.mp4"), whole);
        write(folder.newFile("range.mp4_1"), movie(50));

        // With a start of 1000 and a length of 1500 only bytes 1000 to 2499 of the first file are
        // read, and the "_1" part is ignored, so the stream counts as a normal file.
        SplittenFileInputStream stream = new SplittenFileInputStream(file.getPath(), 1000, 1500, true);
        assertTrue(stream.isNormalFile());
        assertEquals(1500, stream.length());
        assertArrayEquals(Arrays.copyOfRange(whole, 1000, 2500), readAll(stream, 4096));
    }

    @Test
    public void version0IsDescrambledBehindItsHeader() throws Exception
    {
        byte[] plain = movie(3000);
        File file = write(folder.newFile("scrambled0.mp4"), scrambledVersion0(plain));

        SplittenFileInputStream stream = new SplittenFileInputStream(file.getPath(), true);
        assertEquals(0, stream.scrambledVersion());
        assertFalse(stream.isNormalFile());
        // The length leaves out the 44 header and key bytes, so it is the 3000 plain bytes.
        assertEquals(3000, stream.length());
        assertArrayEquals(plain, readAll(stream, 700));

        stream.skip(-3000);
        assertEquals(0, stream.getCurrentPosition());
        assertEquals(plain[0] & 0xFF, stream.read());

        // With the second argument false the header is not read, so the file counts as normal with
        // all 3044 bytes.
        SplittenFileInputStream raw = new SplittenFileInputStream(file.getPath(), false);
        assertTrue(raw.isNormalFile());
        assertEquals(3044, raw.length());
    }

    @Test
    public void version1GivesItsMetaInfoOnlyForASingleFile() throws Exception
    {
        byte[] file = concat(header(1, 300), movie(1000));
        File single = write(folder.newFile("meta.mp4"), file);

        SplittenFileInputStream stream = new SplittenFileInputStream(single.getPath(), true);
        assertEquals(1, stream.scrambledVersion());
        assertEquals(300, stream.metaInfo());
        // A version-1 stream exposes the header value as metaInfo, and its length is the whole
        // 1020 bytes, header included.
        assertEquals(1020, stream.length());

        write(folder.newFile("meta.mp4_1"), movie(10));
        SplittenFileInputStream split = new SplittenFileInputStream(single.getPath(), true);
        // Once a "_1" part exists, the version-1 header is no longer detected.
        assertEquals(-1, split.scrambledVersion());
    }

    @Test
    public void splittenDataSourceAndFileDataSourceReadAtAnyPosition() throws Exception
    {
        byte[] plain = movie(2500);
        File scrambled = write(folder.newFile("source.mp4"), scrambledVersion0(Arrays.copyOfRange(plain, 0, 2000)));
        // The first part holds 2000 scrambled bytes behind its 44-byte header and the second the
        // last 500 plain bytes, so the joined size is 2500.
        write(folder.newFile("source.mp4_1"), Arrays.copyOfRange(plain, 2000, 2500));

        SplittenDataSource source = new SplittenDataSource(scrambled.getPath(), true);
        assertEquals(2500, source.getSize());
        byte[] buffer = new byte[600];
        // A read from 1900 crosses from the first part into the second at 2000.
        assertEquals(600, source.readAt(1900, buffer, 0, 600));
        assertArrayEquals(Arrays.copyOfRange(plain, 1900, 2500), buffer);
        assertEquals(100, source.readAt(100, buffer, 500, 100));
        assertArrayEquals(Arrays.copyOfRange(plain, 100, 200), Arrays.copyOfRange(buffer, 500, 600));
        // Reads are cut at the end of the data: from 2400 only 100 of the 600 requested are
        // returned, and from 2500 the result is -1.
        assertEquals(100, source.readAt(2400, buffer, 0, 600));
        assertEquals(-1, source.readAt(2500, buffer, 0, 10));
        source.close();
        // After close, every read returns -1.
        assertEquals(-1, source.readAt(0, buffer, 0, 10));

        FileDataSource file = new FileDataSource(write(folder.newFile("plain.mp4"), plain).getPath());
        assertEquals(2500, file.getSize());
        assertEquals(100, file.readAt(1000, buffer, 0, 100));
        assertArrayEquals(Arrays.copyOfRange(plain, 1000, 1100), Arrays.copyOf(buffer, 100));
        // FileDataSource cuts reads at the end of the file in the same way as the split source.
        assertEquals(100, file.readAt(2400, buffer, 0, 600));
        assertArrayEquals(Arrays.copyOfRange(plain, 2400, 2500), Arrays.copyOf(buffer, 100));
        assertEquals(-1, file.readAt(2500, buffer, 0, 10));
        assertEquals(50, file.readAt(10, buffer, 0, 50));
        assertArrayEquals(Arrays.copyOfRange(plain, 10, 60), Arrays.copyOf(buffer, 50));
        byte[] large = movie(100000);
        FileDataSource big = new FileDataSource(write(folder.newFile("large.mp4"), large).getPath());
        assertEquals(500, big.readAt(100, buffer, 0, 500));
        // Reads at offsets far into a 100000-byte file return the bytes at that offset.
        assertEquals(100, big.readAt(50000, buffer, 0, 100));
        assertArrayEquals(Arrays.copyOfRange(large, 50000, 50100), Arrays.copyOf(buffer, 100));
        assertEquals(-1, big.readAt(100000, buffer, 0, 10));
        try
        {
            // A missing file throws FileNotFoundException when the source is built, not on the
            // first read.
            new FileDataSource(new File(folder.getRoot(), "missing.mp4").getPath());
            fail();
        }
        catch (FileNotFoundException expected)
        {
        }
    }

    @Test
    public void streamingServerSendsTheWholeFileOrFromARange() throws Exception
    {
        byte[] plain = movie(70000);
        File file = write(folder.newFile("served.mp4"), scrambledVersion0(plain));
        LocalFileStreamingServer server = new LocalFileStreamingServer(file.getPath(), file.getPath());
        // The server is bound to the loopback address and started before its url is requested.
        server.init("127.0.0.1");
        server.start();
        try
        {
            assertTrue(server.isRunning());
            HttpURLConnection whole = (HttpURLConnection) new URL(server.getFileUrl()).openConnection();
            assertEquals(200, whole.getResponseCode());
            assertEquals("video/mp4", whole.getContentType());
            // A request without a range gets status 200, type video/mp4 and the whole descrambled
            // movie.
            assertArrayEquals(plain, readAll(whole.getInputStream(), 8192));

            HttpURLConnection range = (HttpURLConnection) new URL(server.getFileUrl()).openConnection();
            range.setRequestProperty("Range", "bytes=65000-");
            assertEquals(206, range.getResponseCode());
            // An open-ended range from 65000 gets status 206, this Content-Range value and the
            // last 5000 bytes.
            assertEquals("bytes 65000-70000/*", range.getHeaderField("Content-Range"));
            assertArrayEquals(Arrays.copyOfRange(plain, 65000, 70000), readAll(range.getInputStream(), 8192));
        }
        finally
        {
            // Stopped in finally, so a failed assertion does not leave the server running after
            // the test.
            server.stop();
        }
    }
}
