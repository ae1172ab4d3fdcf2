/*
 * Serves one local media file over a minimal HTTP server so that a player can fetch it by URL,
 * including byte-range requests for seeking. The caller calls init() to bind the listening socket,
 * start() to run the accept loop on its own thread, getFileUrl() to obtain the address, and stop()
 * to end it. Each accepted client gets a fresh ExternalResourceDataSource. processRequest parses
 * the request head, decides between a full (200) and a partial (206) reply, skips to the requested
 * offset and pumps the stream until it ends or the server stops. Clients are handled one at a
 * time, so the cbSkip and seekRequest fields hold only the current request's state.
 */
package com.pelsavia.FnPS.mediaplayer;

import com.pelsavia.FnPS.FnPLog;

import java.io.BufferedInputStream;
import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Map;
import java.util.Properties;
import java.util.StringTokenizer;

public class LocalFileStreamingServer implements Runnable {
    private String theFilePath;

    /**
     * Opens the file through SplittenFileInputStream and reports its length and type to
     * processRequest; createInputStream() must run before getContentLength(true) returns a real
     * length, because contentLength is filled in only there.
     */
    public class ExternalResourceDataSource {
        private final String movieResource;
        private SplittenFileInputStream splittenStream;
        private BufferedInputStream inputStream;
        long contentLength;

        public ExternalResourceDataSource(String pathName) {
            this.movieResource = pathName;
        }

        private void getInputStream() {
            try {
                splittenStream = new SplittenFileInputStream(movieResource, true);
                inputStream = new BufferedInputStream(splittenStream);
            } catch (Exception e) {
                e.printStackTrace();
            }
            // contentLength comes from the splitten stream, not from the buffered wrapper, so it
            // is taken as the file's full length.
            contentLength = splittenStream.length();
            FnPLog.e(TAG, "Content length is: " + contentLength);
        }

        public InputStream createInputStream() {
            getInputStream();
            return inputStream;
        }

        /**
         * With false the method returns -1 whatever the length is, so the header code can choose
         * per line whether the real length appears.
         */
        public long getContentLength(boolean includeLength) {
            if (includeLength) {
                return contentLength;
            } else {
                return -1;
            }
        }

        public String getContentType() {
            return "video/mp4";
        }

    }
    /**
     * Byte offset of the current request: first the range start, then advanced by every byte sent.
     */
    private long cbSkip;
    private static final String TAG = LocalFileStreamingServer.class.getName();
    private String movieFile;
    private ServerSocket socket;
    private int port = 0;
    private volatile boolean isRunning = false;
    private Thread thread;
    private boolean seekRequest;

    public LocalFileStreamingServer(String theFile, String theFilePath) {
        this.movieFile = theFile;
        this.theFilePath = theFilePath;
        // Drops one leading slash, so getFileUrl() does not produce a double slash after the port;
        // for example "/movie.mp4" becomes "movie.mp4".
        if ((this.theFilePath.length() > 0) && ('/' == this.theFilePath.charAt(0)))
            this.theFilePath = this.theFilePath.substring(1);
    }

    /**
     * Fills pre with "method" and "uri", parms with query parameters and headers with lowercased
     * header names; on a malformed request line it returns early, leaving the maps partly or
     * wholly empty rather than throwing.
     */
    private void decodeHeader(BufferedReader in, Properties pre, Properties parms, Properties headers) {
        try {
            // Read the request line
            String inLine = in.readLine();
            if (inLine == null)
                return;
            StringTokenizer st = new StringTokenizer(inLine);
            if (!st.hasMoreTokens()) {
                FnPLog.e(TAG, "BAD REQUEST: Syntax error. Usage: GET /example/file.html");
                return;
            }
            String method = st.nextToken();
            pre.put("method", method);
            if (!st.hasMoreTokens()) {
                FnPLog.e(TAG, "BAD REQUEST: Missing URI. Usage: GET /example/file.html");
                return;
            }
            String uri = st.nextToken();
            // Decode parameters from the URI
            int qmi = uri.indexOf('?');
            // For "/a?x=1" the query "x=1" goes to decodeParms and only "/a" is kept as the URI.
            if (qmi >= 0) {
                decodeParms(uri.substring(qmi + 1), parms);
                uri = decodePercent(uri.substring(0, qmi));
            } else
                uri = decodePercent(uri);
            // If there's another token, it's protocol version,
            // followed by HTTP headers. Ignore version but parse headers.
            // NOTE: this forces header names lowercase since they are
            // case insensitive and vary by client.
            if (st.hasMoreTokens()) {
                String line = in.readLine();
                while (line != null && line.trim().length() > 0) {
                    int p = line.indexOf(':');
                    if (p >= 0)
                        headers.put(line.substring(0, p).trim().toLowerCase(), line.substring(p + 1).trim());
                    line = in.readLine();
                }
            }
            // decodePercent returns null on a broken escape, in which case no "uri" entry is
            // stored.
            if (uri != null)
                pre.put("uri", uri);
        } catch (IOException ioe) {
            FnPLog.e(TAG, "SERVER INTERNAL ERROR: IOException: " + ioe.getMessage());
        }
    }

    /**
     * Decodes parameters in percent-encoded URI-format ( e.g. "name=Jack%20Daniels&pass=Single%20Malt" ) and
     * adds them to given Properties. NOTE: this doesn't support multiple identical keys due to the
     * simplicity of Properties -- if you need multiples, you might want to replace the Properties with a Hastable of
     * Vectors or such.
     */
    private void decodeParms(String parms, Properties p) {
        if (parms == null)
            return;
        StringTokenizer st = new StringTokenizer(parms, "&");
        while (st.hasMoreTokens()) {
            String e = st.nextToken();
            int sep = e.indexOf('=');
            // A token without '=' is dropped, and a later duplicate key overwrites the earlier one
            // in the Properties.
            if (sep >= 0) {
                String key = decodePercent(e.substring(0, sep));
                String value = decodePercent(e.substring(sep + 1));
                if (key != null && value != null)
                    p.put(key.trim(), value);
            }
        }
    }

    /**
     * Decodes the percent encoding scheme. <br/>
     * For example: "an+example%20string" -> "an example string"
     */
    private String decodePercent(String str) {
        try {
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < str.length(); i++) {
                char c = str.charAt(i);
                switch (c) {
                    case '+':
                        sb.append(' ');
                        break;
                    case '%':
                        // The two characters after '%' are read as a hex byte and i skips past
                        // them; a trailing "%" or "%2" makes substring throw, which the catch
                        // turns into a null result.
                        sb.append((char) Integer.parseInt(str.substring(i + 1, i + 3), 16));
                        i += 2;
                        break;
                    default:
                        sb.append(c);
                        break;
                }
            }
            return sb.toString();
        } catch (Exception e) {
            FnPLog.e(TAG, "BAD REQUEST: Bad percent-encoding.");
            return null;
        }
    }

    // Find byte index separating header from body, or 0 if the blank line has not been received yet.
    private int findHeaderEnd(final byte[] buf, int rlen) {
        // Scans for the first CRLF CRLF; for "GET / HTTP/1.1\r\n\r\n" (18 bytes) it returns 18,
        // the first body byte.
        int splitbyte = 0;
        while (splitbyte + 3 < rlen) {
            if (buf[splitbyte] == '\r' && buf[splitbyte + 1] == '\n' && buf[splitbyte + 2] == '\r'
                    && buf[splitbyte + 3] == '\n') {
                return splitbyte + 4;
            }
            splitbyte++;
        }
        return 0;
    }
    private void processRequest(final ExternalResourceDataSource connection, Socket client) throws IOException {
        if (null == connection) {
            FnPLog.e(TAG, "Invalid (null) resource.");
            client.close();
            return;
        }
        InputStream is = client.getInputStream();
        int splitbyte = 0;
        int rlen = 0;
        int read = 0;
        final int BUFFER_SIZE = 8192;
        byte[] buf = new byte[BUFFER_SIZE];
        // Reads until the blank line ending the head arrives, the client closes, or the 8192-byte
        // buffer is full; at that point the read asks for 0 bytes, gets 0, and the loop ends.
        read = is.read(buf, 0, BUFFER_SIZE);

        while (read > 0) {
            FnPLog.d(TAG, "Read: " + Integer.toString(read));
            rlen += read;
            splitbyte = findHeaderEnd(buf, rlen);
            if (splitbyte > 0)
                break;
            read = is.read(buf, rlen, BUFFER_SIZE - rlen);
        }
        // Only the bytes actually received are parsed, so partial data past the head is harmless
        // to decodeHeader.
        ByteArrayInputStream hbis = new ByteArrayInputStream(buf, 0, rlen);
        BufferedReader hin = new BufferedReader(new InputStreamReader(hbis));
        Properties pre = new Properties();
        Properties parms = new Properties();
        Properties headers = new Properties();

        decodeHeader(hin, pre, parms, headers);

        for (Map.Entry<Object, Object> entry : headers.entrySet()) {
            FnPLog.e(TAG,"Header: "+entry.getKey() + " : " + entry.getValue());
        }
        // Only the range start is used. For "bytes=100-200" the text after "bytes=" is "100-200",
        // cut at the dash to "100", so cbSkip is 100. For "bytes=-500" the dash is at index 0, is
        // kept, and cbSkip becomes -500.
        String seek = headers.getProperty("range");
        cbSkip = 0;
        seekRequest = false;
        if (seek != null) {
            FnPLog.e(TAG,"range is: "+seek);
            seekRequest = true;
            seek = seek.length() > 6 ? seek.substring(6) : "";
            int minus = seek.indexOf('-');
            if (minus > 0)
                seek = seek.substring(0, minus);
            try {
                cbSkip = Long.parseLong(seek.trim());
                FnPLog.d(TAG,"range found!! " + cbSkip);
            } catch (NumberFormatException nfe) {
                FnPLog.e(TAG, "BAD REQUEST: Invalid range: " + seek);
                cbSkip = 0;
                seekRequest = false;
            }
        }

        // The stream is opened first, so the length is known when the headers are written.
        InputStream stream = connection.createInputStream();
        // A suffix range ("bytes=-N") asks for the last N bytes.
        if (cbSkip < 0) cbSkip += connection.getContentLength(true);

        //send out the content-types and length of resource
        String headerToSend = "";
            if (!seekRequest) {
                headerToSend += "HTTP/1.1 200 OK\r\n";
                headerToSend += "Content-Type: " + connection.getContentType() + "\r\n";
                headerToSend += "Accept-Ranges: bytes\r\n";
                headerToSend += "Content-Length: " + connection.getContentLength(false) + "\r\n";
            } else {
                headerToSend += "HTTP/1.1 206 Partial Content\r\n";
                headerToSend += "Content-Type: " + connection.getContentType() + "\r\n";
                headerToSend += "Accept-Ranges: bytes\r\n";
                headerToSend += "Content-Length: " + connection.getContentLength(false) + "\r\n";
                headerToSend += "Content-Range: bytes " + cbSkip + "-" + connection.getContentLength(true) + "/*\r\n";
            }
            headerToSend += "\r\n";

            // Counts only body bytes of this request, so a zero count tells the code below that
            // nothing was available to send.
            int cbSentThisBatch = 0;
            try {
                byte[] buff = headerToSend.getBytes();
                //sending header
                FnPLog.d(TAG,"writing to client");
                client.getOutputStream().write(buff, 0, buff.length);

                //pump length of stream starting at position requested
                byte[] chunk = new byte[50 * 1024];
                int readybytes;
                long skipped;
                readybytes = chunk.length;
                // The stream starts at offset 0, so skipping cbSkip bytes positions it at the
                // requested start before pumping.
                skipped = stream.skip(cbSkip);
                FnPLog.d(TAG,"Nb of bytes skipped: "+skipped);
                // Checking isRunning before each 50 KiB chunk lets stop() end a long transfer
                // between chunks.
                while (isRunning && ((readybytes = stream.read(chunk, 0, chunk.length)) != -1)) {
                    client.getOutputStream().write(chunk, 0, readybytes);
                    client.getOutputStream().flush();
                    cbSkip += readybytes;
                    cbSentThisBatch += readybytes;
                }
                if (readybytes == -1) {
                    FnPLog.e(TAG,"readybytes are -1 and this is simulate streaming, close the ips and crate anotber  ");
                }
                FnPLog.d(TAG, "cbSentThisBatch: "+cbSentThisBatch);
                // When no body byte went out, the pause keeps a client that reconnects at once
                // from spinning this thread.
                if(cbSentThisBatch == 0) {
                    FnPLog.e(TAG, "Blocking until more data appears");
                    Thread.sleep(1000);
                }
            } catch (SocketException socket) {
                FnPLog.e(TAG,"Ignoring " + socket.getMessage() +" / cbSentThisBatch: "+cbSentThisBatch);
            }catch (IOException ioe) {
                FnPLog.e(TAG,"Error getting content stream." + ioe.toString());
            }catch (Exception e) {
                FnPLog.e(TAG,"Error streaming file content." + e.toString());
            }finally {
                // The stream and socket are closed on every path, including socket errors caused
                // by the player dropping the connection during a seek.
                if(stream != null) {
                    stream.close();
                }
                client.close();
            }
        }
    //Get the url for the MediaPlayer to grab
    public String getFileUrl() {
        // Valid only after init() has bound the socket; port then holds the actual bound port.
        String url = "http://" + socket.getInetAddress().getHostAddress() + ":" + port + "/" + theFilePath;
        return url;
    }
    public int getPort(){
        return this.port;
    }

    //init the server
    public String init(String IPAddress) {

        String address = null;

        try {
            // Port 0 makes the system pick a free port, which getLocalPort() then stores in port.
            int backlog = 0;
            byte[] byteAddr = InetAddress.getByName(IPAddress).getAddress();
            socket = new ServerSocket(port, backlog, InetAddress.getByAddress(byteAddr));
            // The 10-second accept timeout makes run() wake regularly and recheck isRunning even
            // when no client connects.
            socket.setSoTimeout(10000);
            port = socket.getLocalPort();
            address = "http://" + socket.getInetAddress().getHostAddress() + ":" + port;
            FnPLog.d(TAG, "Server started at " + address);
        } catch (UnknownHostException e) {
            FnPLog.e(TAG,"Error UnknownHostException server" + e.toString());
        } catch (IOException e) {
            FnPLog.e(TAG,"Error IOException server" + e.toString());
        }
        // Returns null if the address cannot be resolved or the bind fails, and the socket field
        // is then left unset.
        return address;
    }
    public boolean isRunning() {
        return isRunning;
    }
    public void run() {
        FnPLog.e(TAG,"running");
        while (isRunning) {
            try {
                // Blocks until a client connects, the 10-second timeout expires, or stop() closes
                // the socket; the last ends in an IOException, after which the loop sees isRunning
                // false and exits.
                Socket client = socket.accept();
                if (client == null) {
                    continue;
                }
                FnPLog.d(TAG,"client connected at "+port);
                // A new data source per client means each request reopens the file and reads it
                // from its start.
                ExternalResourceDataSource conn = new ExternalResourceDataSource(movieFile);
                FnPLog.d(TAG,"processing request...");
                // The client is closed even when its request cannot be read.
                try {
                    processRequest(conn, client);
                } finally {
                    client.close();
                }
            } catch (SocketTimeoutException e) {
                FnPLog.e(TAG,"No client connected, waiting for client..." + e.toString());
            } catch (IOException e) {
                FnPLog.e(TAG,"Error connecting to client" + e.toString());
            }
        }
        FnPLog.e(TAG,"Server interrupted or stopped. Shutting down.");
    }
    public void start() {
        thread = new Thread(this);
        // set before the thread starts so run() does not see a stale false
        this.isRunning = true;
        thread.start();
    }
    public void stop() {
        this.isRunning = false;
        // Closing the listening socket frees its port and ends a waiting accept().
        try {
            if (socket != null) socket.close();
        } catch (IOException e) {
            FnPLog.e(TAG, "Error closing the server socket " + e.toString());
        }
        if (null == thread) {
            FnPLog.e(TAG,"Server was stopped without being started.");
            return;
        }
        FnPLog.e(TAG,"Stopping server.");
        // The interrupt also reaches the thread while it is in the one-second sleep after an empty
        // transfer; that sleep's exception is caught in processRequest.
        thread.interrupt();
    }
}
