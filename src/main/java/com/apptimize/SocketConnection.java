/*
 * Opens a plain or TLS socket from the URI, sends the HTTP upgrade request with a random key, and
 * checks the 101 status and the accept hash. It then hands the buffered input to WebSocketCodec on
 * the connecting thread. Outgoing frames go through one single-thread executor. The volatile
 * closed flag and socket field are shared between the connecting thread, the senders and close().
 * Once closed is set, listener callbacks are dropped and no more writes are queued.
 */
package com.apptimize;

import android.util.Base64;
import android.util.Pair;

import java.io.BufferedInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ProtocolException;
import java.net.Socket;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.net.ssl.SSLSocketFactory;

// The editor connection: a websocket client on a socket. ConnectionTask connects it (handshake, then frames
// through WebSocketCodec until the stream ends) and WriteFrameTask writes its frames. It passes what
// happens on to its listener until it is closed; closing it tells the listener onComplete.
class SocketConnection implements MessageSink, ResultListener {
    static final String TAG = SocketConnection.class.getSimpleName();
    /**
     * The fixed GUID that the websocket handshake appends to the client key before hashing;
     * acceptFor uses it.
     */
    private static final String ACCEPT_GUID = "258EAFA5-E914-47DA-95CA-C5AB0DC85B11";

    // Makes connections, each connected at once on a thread of its own.
    static final RequestFactory FACTORY = new RequestFactory() {
        @Override
        public MessageSink createRequest(URI uri, ResultListener listener, List<Pair<String, String>> headers) {
            SocketConnection connection = new SocketConnection(uri, listener, headers);
            // The connection is returned at once, before its socket is open or the handshake is
            // done; the handshake and frame reading run on the new thread.
            newThread(new ConnectionTask(connection)).start();
            return connection;
        }
    };

    final Object writeLock = new Object();
    final ResultListener listener = this;
    /**
     * Volatile because connect() sets it on the connecting thread while close() reads it from any
     * thread.
     */
    volatile Socket socket;
    private final URI uri;
    private final ResultListener target;
    private final List<Pair<String, String>> headers;
    private final WebSocketCodec codec = new WebSocketCodec(this);
    /**
     * One worker thread, so queued frames are written one at a time in the order send() was
     * called.
     */
    private final ExecutorService writer = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            return SocketConnection.newThread(r);
        }
    });
    /**
     * Set once, by close(); never cleared.
     */
    private volatile boolean closed;

    SocketConnection(URI uri, ResultListener target, List<Pair<String, String>> headers) {
        this.uri = uri;
        this.target = target;
        this.headers = headers;
    }

    /**
     * Daemon threads named after the class, so an open connection or its writer does not hold the
     * VM open.
     */
    private static Thread newThread(Runnable r) {
        Thread thread = new Thread(r, TAG);
        thread.setDaemon(true);
        return thread;
    }

    // Connects, shakes hands and reads frames until the stream ends (ConnectionTask runs it).
    void connect() throws IOException {
        boolean secure = "wss".equalsIgnoreCase(uri.getScheme());
        int port = uri.getPort() != -1 ? uri.getPort() : secure ? 443 : 80;
        Socket s = secure ? SSLSocketFactory.getDefault().createSocket(uri.getHost(), port)
                : new Socket(uri.getHost(), port);
        InputStream in = new BufferedInputStream(s.getInputStream());
        // The socket is published before closed is checked, while close() sets closed before
        // reading the socket. With both fields volatile, at least one side sees the other, so a
        // close racing with connect still closes the socket. Holding writeLock through the
        // handshake keeps any other holder of the lock waiting until the upgrade is done.
        synchronized (writeLock) {
            socket = s;
            if (closed) {
                s.close();
                return;
            }
            handshake(s.getOutputStream(), in, port);
        }
        // Reading runs outside the lock, so writes are not held up. It blocks this thread until
        // the stream ends or the socket is closed, which makes the blocked read throw.
        codec.readFrom(new ByteSource(in));
    }

    private void handshake(OutputStream out, InputStream in, int port) throws IOException {
        // A 16-byte random nonce, Base64-encoded without line breaks, gives a 24-character key.
        byte[] nonce = new byte[16];
        new SecureRandom().nextBytes(nonce);
        String key = Base64.encodeToString(nonce, Base64.NO_WRAP);
        // A missing or empty path becomes "/". The raw path and query are sent as they appear in
        // the URI, with "?" added only when a query exists.
        String path = uri.getRawPath() == null || uri.getRawPath().isEmpty() ? "/" : uri.getRawPath();
        StringBuilder request = new StringBuilder("GET ").append(path)
                .append(uri.getRawQuery() == null ? "" : "?" + uri.getRawQuery())
                .append(" HTTP/1.1\r\nHost: ").append(uri.getHost()).append(':').append(port)
                .append("\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Key: ").append(key)
                .append("\r\nSec-WebSocket-Version: 13\r\n");
        // Extra headers follow the fixed ones, one line each; the blank line appended below ends
        // the request.
        for (Pair<String, String> header : headers) {
            request.append(header.first).append(": ").append(header.second).append("\r\n");
        }
        out.write(request.append("\r\n").toString().getBytes(StandardCharsets.UTF_8));
        out.flush();

        // The first response line is the status. The header loop then reads up to the blank line,
        // keeping the last Sec-WebSocket-Accept value and matching the header name
        // case-insensitively.
        String status = readLine(in);
        String accept = null;
        for (String line = readLine(in); !line.isEmpty(); line = readLine(in)) {
            int colon = line.indexOf(':');
            if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Sec-WebSocket-Accept")) {
                accept = line.substring(colon + 1).trim();
            }
        }
        // Success needs the status "HTTP/1.1 101", optionally followed by a space and a reason,
        // and an accept value equal to the hash of our key. A missing accept header leaves accept
        // null, which never matches. So both "HTTP/1.1 200 OK" and a missing header throw
        // ProtocolException carrying the status line.
        if (!status.matches("HTTP/1\\.1 101( .*)?") || !acceptFor(key).equals(accept)) {
            throw new ProtocolException(status);
        }
    }

    /**
     * Returns the Base64 of the SHA-1 digest of the key followed by ACCEPT_GUID, which is the
     * value the server must echo back. The checked exception for a missing algorithm is rethrown
     * as IllegalStateException.
     */
    private static String acceptFor(String key) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-1").digest((key + ACCEPT_GUID).getBytes(StandardCharsets.UTF_8));
            return Base64.encodeToString(digest, Base64.NO_WRAP);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Reads bytes up to a newline and drops carriage returns, so "Upgrade\r\n" gives "Upgrade".
     * Each byte becomes one char, and an end of stream before the newline throws EOFException.
     */
    private static String readLine(InputStream in) throws IOException {
        StringBuilder line = new StringBuilder();
        for (int b = in.read(); b != '\n'; b = in.read()) {
            if (b < 0) {
                throw new EOFException();
            }
            if (b != '\r') {
                line.append((char) b);
            }
        }
        return line.toString();
    }

    @Override
    public ResultListener getListener() {
        return this;
    }

    @Override
    public synchronized void send(byte[] frame) {
        // Synchronized with close(), so no frame is queued after writer.shutdown(), which would
        // reject it. Frames sent after closing, and null frames, are dropped silently.
        if (!closed && frame != null) {
            writer.execute(new WriteFrameTask(this, frame));
        }
    }

    @Override
    public void sendBinary(byte[] data) {
        // Frames the payload with the codec and queues the result like any other frame.
        send(codec.frameBinary(data));
    }

    @Override
    public void close() {
        // Only the first call goes on; later calls return at once. The executor is shut down
        // inside the lock so that send cannot queue a new task afterwards; tasks already queued
        // may still run.
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            writer.shutdown();
        }
        // The socket may still be null if connect has not opened it yet; connect then sees closed
        // and closes its own socket.
        Socket s = socket;
        if (s != null) {
            try {
                s.close();
            } catch (IOException e) {
                Logger.verbose(TAG, "close: " + e);
            }
        }
        // The target is told directly here, because the closed flag now stops the forwarding
        // onComplete below.
        target.onComplete();
    }

    // The listener side: passed on while the connection is open.

    @Override
    public void onBytes(byte[] bytes) {
        if (!closed) {
            target.onBytes(bytes);
        }
    }

    @Override
    public void onComplete() {
        if (!closed) {
            target.onComplete();
        }
    }

    @Override
    public void onError(int code, String message) {
        if (!closed) {
            target.onError(code, message);
        }
    }

    @Override
    public void onException(Exception exception) {
        if (!closed) {
            target.onException(exception);
        }
    }

    @Override
    public void onText(String text) {
        if (!closed) {
            target.onText(text);
        }
    }
}
