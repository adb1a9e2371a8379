/*
 * Performs one HTTP request per call on a new background thread and hands the outcome to
 * HttpClientNative.setResponse under the caller's id. It sends an optional body and content type,
 * follows temporary, permanent and see-other redirects through their Location header up to
 * MaxRedirectTries attempts, and reads the whole response body into memory. A malformed URL or a
 * connection failure is reported as status 9999 with a null body.
 */
package com.selrarix.http_client;

import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;

class HttpClient {
    private static final int MaxRedirectTries = 5;

    /**
     * Returns at once; setResponse is later called on the request thread, not on the caller's
     * thread.
     */
    public static void startRequest(final long id, final String urlString, final byte[] requestContent, final String requestContentType) {
        Runnable request = new Runnable() {
            @Override
            public void run() {
                boolean redirect = true;
                InputStream is = null;
                ByteArrayOutputStream baos = null;
                HttpURLConnection conn = null;

                try {
                    String redirectUrlString = urlString;

                    int tries = 0;
                    // Each attempt opens a new connection and writes the body again, so a
                    // redirected request re-sends its content. After five attempts the loop stops
                    // even if the last response was still a redirect.
                    while (redirect && tries < MaxRedirectTries)
                    {
                        URL url = new URL(redirectUrlString);
                        conn = (HttpURLConnection) url.openConnection();

                        if (requestContentType != null) {
                            conn.setRequestProperty("Content-Type", requestContentType);
                        }

                        if (requestContent != null) {
                            conn.setDoOutput(true);
                            OutputStream output = conn.getOutputStream();
                            output.write(requestContent);
                        }

                        int response = conn.getResponseCode();
                        redirect = (response == HttpURLConnection.HTTP_MOVED_TEMP
                                || response == HttpURLConnection.HTTP_MOVED_PERM
                                || response == HttpURLConnection.HTTP_SEE_OTHER);
                        if (redirect) {
                            redirectUrlString = new URL(url, conn.getHeaderField("Location")).toString();
                            conn.disconnect();
                        }
                        tries++;
                    }

                    baos = new ByteArrayOutputStream();
                    // getInputStream throws an IOException for error statuses such as 404. That
                    // case is only logged, and the status is still forwarded with whatever body
                    // was read, usually an empty array.
                    try {
                        is = conn.getInputStream();

                        int read;
                        final int bufferSize = 4096;
                        byte[] buffer = new byte[bufferSize];

                        // read returns -1 at end of stream, which ends the loop; each chunk of up
                        // to 4096 bytes is appended in order.
                        while ((read = is.read(buffer)) > 0) {
                            baos.write(buffer, 0, read);
                        }
                    } catch (IOException ioException) {
                        Log.d("keen", "[http_client] Url connection (" + redirectUrlString + ") failed");
                    }

                    HttpClientNative.setResponse(id, conn.getResponseCode(), baos.toByteArray());
                } catch (MalformedURLException malformedUrl) {
                    Log.d("keen", "[http_client] malformed url: " + malformedUrl);
                    HttpClientNative.setResponse(id, 9999, null);
                } catch (IOException ioException) {
                    Log.d("keen", "[http_client] io exception: " + ioException);
                    HttpClientNative.setResponse(id, 9999, null);
                } finally {
                    // Disconnects the last connection on every path, including after an exception.
                    if (conn != null) {
                        conn.disconnect();
                    }
                }
            }
        };

        new Thread(request).start();
    }
}
