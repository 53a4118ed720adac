/*
 * Frames are read with or without the mask bit, and an unmasked one is returned as sent, though
 * RFC 6455 has a server close the connection on an unmasked client frame. Of the upgrade request
 * only the key line is read, with no check of its method, Upgrade headers or version.
 */
package com.apptimize;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;

// Test stand-in for the visual editor's server: a websocket peer (RFC 6455, server side) on this machine,
// started by the test. It accepts one client and answers its handshake (with a wrong accept key when told),
// reads the client's frames, and sends frames (text, binary, ping, close) unmasked as a server does.
class EditorPeer implements Closeable {
    private final ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
    private Socket socket;
    private DataInputStream in;
    private OutputStream out;

    EditorPeer() throws IOException {
        server.setSoTimeout(5000);
    }

    String url() {
        return "ws://127.0.0.1:" + server.getLocalPort() + "/editor";
    }

    // Accepts the client and answers its upgrade request; returns the request's lines.
    List<String> accept(boolean validKey) throws Exception {
        socket = server.accept();
        socket.setSoTimeout(5000);
        in = new DataInputStream(socket.getInputStream());
        out = socket.getOutputStream();
        List<String> request = new ArrayList<String>();
        String key = "";
        for (String line = in.readLine(); !line.isEmpty(); line = in.readLine()) {
            request.add(line);
            key = line.startsWith("Sec-WebSocket-Key: ") ? line.substring(19) : key;
        }
        byte[] digest = MessageDigest.getInstance("SHA-1").digest(
                (key + "258EAFA5-E914-47DA-95CA-C5AB0DC85B11").getBytes(StandardCharsets.UTF_8));
        out.write(("HTTP/1.1 101 Switching Protocols\r\nUpgrade: websocket\r\nConnection: Upgrade\r\nSec-WebSocket-Accept: "
                + (validKey ? Base64.getEncoder().encodeToString(digest) : "x") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        return request;
    }

    // Reads one frame from the client: head[0] gets its first byte, head[1] its mask bit; returns the payload, unmasked.
    byte[] readFrame(int[] head) throws IOException {
        head[0] = in.readUnsignedByte();
        int second = in.readUnsignedByte();
        head[1] = second & 0x80;
        long length = second & 0x7F;
        length = length == 126 ? in.readUnsignedShort() : length == 127 ? in.readLong() : length;
        byte[] mask = new byte[4];
        if (head[1] != 0) {
            in.readFully(mask);
        }
        byte[] payload = new byte[(int) length];
        in.readFully(payload);
        for (int i = 0; i < payload.length; i++) {
            payload[i] ^= mask[i % 4];
        }
        return payload;
    }

    void send(int opcode, byte[] payload) throws IOException {
        out.write(frame(0x80 | opcode, null, payload));
    }

    // Whether the client closed the connection (its stream ended) before the timeout.
    boolean awaitEnd() throws IOException {
        try {
            return in.read() < 0;
        } catch (SocketTimeoutException e) {
            return false;
        }
    }

    // A frame: the first byte, the length in 7, 16 or 64 bits as the payload needs, the mask key (null:
    // unmasked) and the payload, masked with it.
    static byte[] frame(int first, byte[] mask, byte[] payload) {
        ByteArrayOutputStream frame = new ByteArrayOutputStream();
        frame.write(first);
        int n = payload.length;
        frame.write((mask == null ? 0 : 0x80) | (n <= 125 ? n : n <= 0xFFFF ? 126 : 127));
        for (int shift = n <= 125 ? -8 : n <= 0xFFFF ? 8 : 56; shift >= 0; shift -= 8) {
            frame.write((int) ((long) n >> shift));
        }
        if (mask != null) {
            frame.write(mask, 0, 4);
        }
        for (int i = 0; i < n; i++) {
            frame.write(mask == null ? payload[i] : payload[i] ^ mask[i % 4]);
        }
        return frame.toByteArray();
    }

    @Override
    public void close() throws IOException {
        if (socket != null) {
            socket.close();
        }
        server.close();
    }
}
