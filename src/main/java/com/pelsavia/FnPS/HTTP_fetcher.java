/*
 * Downloads a URL on a single background thread, either into a String built line by line or
 * straight into a file, and reports the outcome to native code through three native methods, each
 * handed the ByteBuffer given at creation. startDownloading resets the shared state and submits an
 * HTTP_fetcher_callable to the one-thread pool. The callable checks connectivity, reads, then
 * calls reportDownloadCompleted, reportError or reportNetworkUnavailable. cancelDownloading raises
 * the canceled flag, interrupts the task and shuts the pool down, and waitForCompletion blocks the
 * caller until the task or the pool ends. The public fields content, error, future and canceled
 * are written by the worker and read or reset by callers.
 */
package com.pelsavia.FnPS;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;

public class HTTP_fetcher {
    private static String TAG = "HTTP_fetcher";

    /**
     * Set by cancelDownloading and cleared by each startDownloading. The worker polls it, so a
     * cancel drops the result without any report; it is atomic because it is read on the pool
     * thread.
     */
    public AtomicBoolean canceled = new AtomicBoolean(false);
    /**
     * Holds the text of the last successful text-mode download. It stays null for file downloads
     * and after a failure or cancel.
     */
    public String content = null;
    /**
     * The task currently submitted. The worker clears it when it finishes, unless a newer task has
     * replaced it.
     */
    public Future<String> future = null;

    public String error = "";
    public String urlString = "";

    public ByteBuffer c_data;

    /**
     * One thread, so submitted downloads run one at a time in submission order.
     */
    private final ExecutorService pool =  Executors.newFixedThreadPool(1);

    private Context theContext;

    public native boolean nativeHTTPFetcherReportDownloadCompleted(ByteBuffer c_data);
    public native boolean nativeHTTPFetcherReportError(ByteBuffer c_data);
    public native boolean nativeHTTPFetcherReportNetworkUnavailable(ByteBuffer c_data);

    public void reportDownloadCompleted() { nativeHTTPFetcherReportDownloadCompleted(c_data); }
    public void reportError() { nativeHTTPFetcherReportError(c_data); }
    public void reportNetworkUnavailable() { nativeHTTPFetcherReportNetworkUnavailable(c_data); }

    public HTTP_fetcher(ByteBuffer c_data, Context theContext)  {
        // duplicate() shares the bytes but gives this object its own position and limit. This same
        // buffer goes to every native report.
        this.c_data = c_data.duplicate();
        this.theContext = theContext;
    }

    public static HTTP_fetcher create(ByteBuffer c_data, Context theContext){
        return new HTTP_fetcher(c_data, theContext);
    }

    /**
     * Runs one download on the pool thread. Its fields are filled by startDownloading before
     * submission; a null destination selects text mode, otherwise the bytes are written to that
     * path.
     */
    class HTTP_fetcher_callable implements Callable<String> {
        public URL url;
        public HTTP_fetcher fetcher = null;
        public String destination = null;
        public int flags = 0;
        public Context theContext = null;
        public Future<String> task = null;

        private HTTP_fetcher_callable() {}

        /**
         * Failures have already been logged and passed to reportError inside call_real, so the
         * exception is dropped here and "" is returned. future is cleared on both success and
         * failure, unless it already points at a newer task.
         */
        @Override
        public String call() {
            String result = "";
            try {
                result = call_real();
            } catch (Exception e) {

            }
            if (fetcher.future == task) {
                fetcher.future = null;
            }
            return result;
        }
        
        public String call_real() throws IOException {
            try {
                FnPLog.d(TAG, "Checking connection with for flags: " + Integer.toString(flags));
                // When no connection matches flags, both the network-unavailable and the error
                // reports are sent, and the task ends normally with "".
                if (!NetworkConnectivity.isConnectionMatching(theContext, flags)) {
                    fetcher.reportNetworkUnavailable();
                    fetcher.error = "No authorized connection";
                    fetcher.reportError();
                    return "";
                }
            } catch (Exception e){
                fetcher.error = e.toString();
                StackTraceElement[] elements = e.getStackTrace();
                FnPLog.v("Error", fetcher.error);
                for (int i = 0; i < elements.length; ++i){
                    FnPLog.v("Error",elements[i].toString());
                }
                fetcher.reportError();
                throw e;
            }
            if (destination == null)  {
                // The network stream is closed however the download ends.
                try (InputStream input = url.openStream()) {
                    // readLine strips each line terminator and the loop appends "\n", so a body of
                    // "a\r\nb" yields "a\nb\n".
                    BufferedReader r = new BufferedReader(new InputStreamReader(input));
                    StringBuilder aText = new StringBuilder();
                    String line;
                    int count = 0;
                    while ((line = r.readLine()) != null) {
                        aText.append(line).append("\n");
                        count++;
                        // Only check for cancellation every few lines
                        if ((count & 0x1e) == 0) {
                            if (fetcher.canceled.get() || Thread.interrupted()) {
                                return "";
                            }
                        }
                    }
                    // A cancel that arrives after the last check still suppresses the completion
                    // report.
                    if (fetcher.canceled.get()) {
                        return "";
                    } else {
                        fetcher.content = aText.toString();
                        this.fetcher.reportDownloadCompleted();
                        return fetcher.content;
                    }
                } catch (Exception e){
                    fetcher.error = e.toString();
                    StackTraceElement[] elements = e.getStackTrace();
                    FnPLog.v(TAG, "Error: " + fetcher.error);
                    for (int i = 0; i < elements.length; ++i){
                        FnPLog.v(TAG, "Error: " + elements[i].toString());
                    }
                    fetcher.reportError();
                    throw e;
                }
            } else {
                HttpURLConnection c = null;
                BufferedInputStream input_connection = null;
                FileOutputStream output = null;
                try {
                    c = (HttpURLConnection) url.openConnection();
                    c.setDoInput(true);

                    input_connection = new BufferedInputStream(c.getInputStream());
                    output = new FileOutputStream(destination);

                    BufferedOutputStream output_connection = new BufferedOutputStream(output, 1024);

                    byte data[] = new byte[1024];
                    int total = 0;
                    int count = 0;
                    int chunks = 0;

                    // This is -1 when the server sends no length.
                    int len_final = c.getContentLength();
                    FnPLog.d(TAG, "Content length: " + len_final);

                    // An unknown content length (-1) means reading until end of stream
                    while ((count = input_connection.read(data, 0, 1024)) >= 0 && (len_final < 0 || total < len_final)) {
                        output_connection.write(data, 0, count);
                        total += count;
                        chunks++;
                        // Only check for cancellation every few chunks
                        if ((chunks & 0x1e) == 0) {
                            if (fetcher.canceled.get() || Thread.interrupted()) {
                                return "";
                            }
                        }
                    }
                    if (fetcher.canceled.get()) {
                        return "";
                    } else {
                        FnPLog.d(TAG, "Downloaded length: " + total);
                        // The buffered stream is closed first so its remaining bytes reach the
                        // file before native code is told the file is complete.
                        output_connection.close();
                        output.close();
                        fetcher.reportDownloadCompleted();
                    }
                } catch (Exception e) {
                    fetcher.error = e.toString();
                    StackTraceElement[] elements = e.getStackTrace();
                    FnPLog.v(TAG, "Error: " + fetcher.error);
                    for (int i = 0; i < elements.length; ++i){
                        FnPLog.v(TAG, "Error: " + elements[i].toString());
                    }
                    fetcher.reportError();
                    throw e;
                } finally {
                    // The file, the stream and the connection are closed however the download ends.
                    if (output != null) output.close();
                    if (input_connection != null) input_connection.close();
                    if (c != null) c.disconnect();
                }
            }
            return "";
        }
    }

    public void cancelDownloading(){
        FnPLog.d(TAG,"Canceling " + urlString);
        // Cleared whether or not a task exists.
        urlString = "";
        if (future != null) {
            canceled.set(true);
            // Passing true interrupts the worker thread, which the read loops see through
            // Thread.interrupted.
            future.cancel(true);
            future = null;
        }
        error = "";
        // The pool is shut down for good, so a later startDownloading on this object is rejected
        // by submit and ends in reportError.
        pool.shutdown();
    }


    public void startDownloading(String url, int flags) {
        // Resets the state left by any earlier download before the new task is submitted.
        content = null;
        future = null;
        error = "";
        canceled.set(false);
        urlString = url;
        try {
            HTTP_fetcher_callable callable = new HTTP_fetcher_callable();
            callable.fetcher = this;
            // A malformed url throws here, so nothing is submitted and the failure goes to
            // reportError.
            callable.url = new URL(url);
            callable.flags = flags;
            callable.theContext = theContext;
            // The task is stored in the callable so it can tell, when it ends, whether future
            // still refers to it.
            future = callable.task = pool.submit(callable);
        } catch (Exception e) {
            error = e.toString();
            FnPLog.v("Error", error);
            reportError();
        }
    }


    /**
     * Works like the two-argument form, but the callable writes the body to destination instead of
     * building content.
     */
    public void startDownloading(String url, String destination, int flags) {
        content = null;
        future = null;
        error = "";
        canceled.set(false);
        urlString = url;
        try {
            FnPLog.d(TAG, url + " -> " + destination);
            HTTP_fetcher_callable callable = new HTTP_fetcher_callable();
            callable.fetcher = this;
            callable.url = new URL(url);
            callable.destination = destination;
            callable.flags = flags;
            callable.theContext = theContext;
            future = callable.task = pool.submit(callable);

        } catch (Exception e) {
            error = e.toString();
            FnPLog.v(TAG,"Error: " + error);
            reportError();

        }
    }

    public void waitForCompletion(){
        FnPLog.v(TAG,"Waiting for task");
        try {
            // Waits, for up to 100 seconds, for the running task to end, or after a cancel for the
            // shut-down pool to finish it.
            Future<String> task = future;
            if (task != null) {
                task.get(100, TimeUnit.SECONDS);
            } else if (pool.isShutdown()) {
                pool.awaitTermination(100, TimeUnit.SECONDS);
            }
        } catch  (java.lang.InterruptedException e){
            FnPLog.v(TAG,"Interrupted while waiting");
            StackTraceElement[] elements = e.getStackTrace();
            for (int i = 0; i < elements.length; ++i) {
                FnPLog.v(TAG, "Error: " + elements[i].toString());
            }
        } catch (Exception e) {
            // Cancelled, or still running at the limit
            FnPLog.v(TAG, "Task did not complete: " + e);
        }
        FnPLog.v(TAG,"Task is completed");
    }


}
