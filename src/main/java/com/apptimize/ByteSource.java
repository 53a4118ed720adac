/*
 * Wraps a stream in a buffer once and reads it blocking. available peeks one byte to tell the end
 * of the stream from no data yet, and the read methods throw EOFException at the end.
 */
package com.apptimize;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

// The bytes WebSocketCodec reads frames from: a stream, read blocking.
class ByteSource {
    private final BufferedInputStream in;

    ByteSource(InputStream in) {
        this.in = in instanceof BufferedInputStream ? (BufferedInputStream) in : new BufferedInputStream(in);
    }

    // -1 once the stream has ended, else how many bytes can be read now (waits for at least one).
    int available() throws IOException {
        // mark and reset put the peeked byte back, so the next read still returns it; at least 1
        // is reported because that byte is buffered.
        in.mark(1);
        if (in.read() < 0) {
            return -1;
        }
        in.reset();
        return Math.max(1, in.available());
    }

    byte readByte() throws IOException {
        int b = in.read();
        if (b < 0) {
            throw new EOFException();
        }
        return (byte) b;
    }

    byte[] readBytes(int count) throws IOException {
        byte[] bytes = new byte[count];
        // read may return fewer bytes than asked for, so this loops until count bytes are in; an
        // end of stream before that throws.
        for (int read = 0; read < count; ) {
            int n = in.read(bytes, read, count - read);
            if (n < 0) {
                throw new EOFException();
            }
            read += n;
        }
        return bytes;
    }
}
