/*
 * Performs one HTTP request per call on a new background thread and hands the result to native
 * code through Native.setResponse, tagged with the caller's userData. The worker opens the URL and
 * posts a body if one is given. It follows 301, 302 and 303 redirects, then reads the whole
 * response body into memory. A successful read and a caught URL or IO failure both end in a
 * setResponse call. Failures go through fail, which reports a fixed status. The caller returns at
 * once and never waits for the response.
 */
package com.jaldevan.httpclient;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class HttpClient {
    static void handleRequest(final String urlString, final String contentType, final byte[] postData, final long userData) {
        // Limits the loop to five connections per request, so at most four redirects lead to a new
        // connection.
        final int MaxRedirectTries = 5;

        (new Thread(new Runnable() {
            @Override
            public void run() {
                // Declared outside the try so the finally block can disconnect whichever
                // connection was opened last.
                HttpURLConnection urlConnection = null;

                try {
                    // setup url connection
                    String url = urlString;

                    boolean redirect = true;
                    // Each pass opens a fresh connection to url, and redirect stays true only
                    // while responses are 301, 302 or 303. Any other status leaves through the
                    // break with urlConnection still open for reading.
                    for (int count = 0; redirect && count < MaxRedirectTries; count++) {
                        urlConnection = (HttpURLConnection) new URL(url).openConnection();

                        // The body is written again on every redirect hop, since each pass builds
                        // a new connection.
                        if (postData != null) {
                            // if data is posted, set content type and get output stream to transfer data
                            if (contentType != null) {
                                urlConnection.setRequestProperty("Content-Type", contentType);
                            }

                            // This call must come before getOutputStream, and it makes
                            // HttpURLConnection send the request as POST by default.
                            urlConnection.setDoOutput(true);
                            urlConnection.getOutputStream().write(postData);
                        }

                        // check for redirect
                        int status = urlConnection.getResponseCode();

                        if (status == HttpURLConnection.HTTP_MOVED_TEMP
                                || status == HttpURLConnection.HTTP_MOVED_PERM
                                || status == HttpURLConnection.HTTP_SEE_OTHER) {
                            redirect = true;
                            // Location may be relative, so it is resolved against the current url;
                            // an absent one makes new URL throw MalformedURLException.
                            url = new URL(urlConnection.getURL(), urlConnection.getHeaderField("Location")).toString();
                            urlConnection.disconnect();
                        } else {
                            break;
                        }
                    }

                    // read data from connection
                    ByteArrayOutputStream outputStream = new ByteArrayOutputStream();

                    try {
                        byte[] buf = new byte[4096];
                        // getInputStream throws for error statuses such as 404, which lands in the
                        // catch below. The response is then still reported with its status code
                        // and an empty body.
                        InputStream inputStream = urlConnection.getInputStream();

                        int len;
                        // read returns -1 at end of stream. Only len bytes are copied because the
                        // buffer is reused on each pass.
                        while ((len = inputStream.read(buf)) > 0) {
                            outputStream.write(buf, 0, len);
                        }
                    } catch (IOException e) {
                        log("Url connection (" + url + ") failed");
                    }

                    // set response data
                    Native.setResponse(
                            userData,
                            urlConnection.getResponseCode(),
                            urlConnection.getContentType(),
                            outputStream.toByteArray());
                } catch (MalformedURLException e) {
                    fail(userData, "malformed url: " + e);
                } catch (IOException e) {
                    fail(userData, "io exception: " + e);
                } finally {
                    if (urlConnection != null) {
                        urlConnection.disconnect();
                    }
                }
            }
        })).start();
    }

    static void log(String msg) {
        Log.d("keen", "HttpClient: " + msg);
    }

    /**
     * Logs msg, then reports the failure to native code with the fixed status 9999, an empty
     * content type and a one-byte zero body.
     */
    static void fail(long userData, String msg) {
        log(msg);
        Native.setResponse(userData, 9999, "", new byte[]{0});
    }
}
