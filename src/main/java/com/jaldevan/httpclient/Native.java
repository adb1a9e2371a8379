/*
 * Declares the JNI entry point, implemented in native code, that receives each HTTP result.
 */
package com.jaldevan.httpclient;

class Native {
    public static native void setResponse(long userData,
                                          int statusCode,
                                          String contentType,
                                          byte[] data);
}
