/*
 * Provides static HTTP helpers. URLObjectExists sends a HEAD request and reports whether the same
 * host answered 200. getURLObject opens and connects a connection and hands it back only on a 200
 * status. readURLContent builds on getURLObject to read the whole body as one string. Before
 * touching the network, each helper replaces the calling thread's StrictMode policy with
 * permitAll, so the requests are not blocked on that thread. The policy is not restored
 * afterwards.
 */
package com.pelsavia.FnPS;

import android.os.StrictMode;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

import javax.net.ssl.HttpsURLConnection;

public class URL_helper {
    public static boolean URLObjectExists(String urlString) {
        try {
            // setFollowRedirects is static, so it affects every HttpURLConnection created
            // afterwards in the process.
            HttpURLConnection.setFollowRedirects(true);
            enableStrictMode();

            URL url = new URL(urlString);
            HttpURLConnection connection = null;
            try {
                connection = (HttpURLConnection) url.openConnection();
                // Waits up to 10 seconds to connect and 20 seconds for data.
                connection.setConnectTimeout(10000);
                connection.setReadTimeout(20000);
                connection.setRequestMethod("HEAD");
                try {
                    connection.getInputStream().close(); // test existance
                    // Returns true only when the final URL after redirects has the same host as
                    // the requested one and the status is 200. A redirect to another host returns
                    // false.
                    if (url.getHost().equals(connection.getURL().getHost()) && connection.getResponseCode() == HttpURLConnection.HTTP_OK)
                        return true;
                } catch (Exception ex) {
                    FnPLog.e("URLObjectExists", "Exception while reading " + urlString);
                    FnPLog.e("URLObjectExists", "Exception type: "+ex.getClass().getCanonicalName());
                    FnPLog.e("URLObjectExists", "Exception message: "+ex.getMessage());
                    ex.printStackTrace();
                }
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        } catch (Exception ex) {
            // Catches failures outside the request, such as a malformed URL string, which then
            // yield false.
            ex.printStackTrace();
        }
        return false;
    }

    private static void enableStrictMode() {
        // Replaces the current thread's whole policy, which stays in effect after the helper
        // returns.
        StrictMode.ThreadPolicy policy = new StrictMode.ThreadPolicy.Builder().permitAll().build();
        StrictMode.setThreadPolicy(policy);
    }

    /**
     * Returns a connected connection only when the status is 200, and the caller must then
     * disconnect it. On any other status or an exception, it logs, disconnects if a connection was
     * opened, and returns null. responseCode stays -1 when an exception occurs before the status
     * is read.
     */
    public static URLConnection getURLObject(String funcName, String location) {
        URL url = null;
        URLConnection conn = null;
        int responseCode = -1;

        boolean redirect = false;
        // This will still suffer from network error if found, and then later the network cuts out
        try {
            url = new URL(location);
            FnPLog.v(funcName,"Checking CDN for data");

            // https URLs are handled as HttpsURLConnection and other protocols as
            // HttpURLConnection. Both branches then do the same steps.
            if (url.getProtocol().equals("https")) {
                conn = url.openConnection();
                HttpsURLConnection myConn = (HttpsURLConnection) conn;
                FnPLog.v(funcName,"Connecting to CDN");
                enableStrictMode();
                myConn.connect();
                if (myConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    redirect = true;
                }
                FnPLog.v(funcName,"CDN response code");
                responseCode = myConn.getResponseCode();
            }
            else
            {
                conn = url.openConnection();
                HttpURLConnection myConn = (HttpURLConnection) conn;
                FnPLog.v(funcName,"Connecting to CDN");
                enableStrictMode();
                myConn.connect();
                if (myConn.getResponseCode() == HttpURLConnection.HTTP_OK) {
                    redirect = true;
                }
                FnPLog.v(funcName,"CDN response code");
                responseCode = myConn.getResponseCode();
            }

            FnPLog.v(funcName,"CDN disconnection");
        } catch (Exception e) {
            FnPLog.e(funcName,"Exception checking CDN for url " + location);
            FnPLog.e(funcName,"Exception type: "+e.getClass().getCanonicalName());
            FnPLog.e(funcName,"Exception message: "+e.getMessage());
            e.printStackTrace();
        }

        FnPLog.v(funcName,"CDN pinged");
        // Here redirect means a 200 status was seen, not that a redirect happened.
        if (!redirect) {
            FnPLog.e(funcName,"Not found on CDN " + url + " response code " + responseCode);
            if(conn != null)
                ((HttpURLConnection)conn).disconnect();
            return null;
        }
        FnPLog.v(funcName,"Found on CDN");

        return conn;
    }

    public static String readURLContent(String funcName, String url){
        // Returns null when getURLObject fails or reading throws. Lines are joined without
        // separators, so a body of "a\nb" gives "ab", and an empty body gives "".
        URLConnection conn = getURLObject(funcName, url);
        String out = null;
        if(conn != null) {
            try {

                BufferedReader input = new BufferedReader(new InputStreamReader(conn.getInputStream()));
                String line;
                out = "";

                while ((line = input.readLine()) != null) {
                    out += line;
                }

                input.close();
                conn.getInputStream().close();

                ((HttpURLConnection)conn).disconnect();
            } catch (IOException e) {
                // Disconnecting also closes the connection's streams.
                ((HttpURLConnection)conn).disconnect();
                return null;
            }
        }
        return out;
    }

}
