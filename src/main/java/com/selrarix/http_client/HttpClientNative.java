/*
 * Declares the native method that gives native code an HTTP response's status and body, under the
 * request's id.
 */
package com.selrarix.http_client;

class HttpClientNative {
    public static native void setResponse(long id, int statusCode, byte[] data);
}
