/*
 * Byte helpers for the network and file code: readAll drains a stream into memory, and toBytes
 * turns a request body into bytes.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class IoUtils {
    /**
     * Reads in 8 KB chunks until read returns -1 and keeps everything, so memory grows with the
     * stream's length. The stream is left open for the caller to close.
     */
    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    // A request body as bytes: text as UTF-8, JSON by its text form.
    static byte[] toBytes(Object body) {
        // A byte array is returned as it is, not copied. Anything else goes through
        // String.valueOf, so a null body becomes the bytes of "null" and a JSON object becomes its
        // text form.
        if (body instanceof byte[]) {
            return (byte[]) body;
        }
        try {
            return String.valueOf(body).getBytes("UTF-8");
        } catch (java.io.UnsupportedEncodingException e) {
            // Every Java runtime supports UTF-8, so this branch is not reached in practice.
            throw new IllegalStateException(e);
        }
    }
}
