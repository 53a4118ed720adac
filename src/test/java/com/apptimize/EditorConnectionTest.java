/*
 * Runs the library's editor websocket client against EditorPeer, a local server, from the HTTP
 * upgrade through frames in both directions, a failing text frame, network loss and disable. The
 * other tests feed WebSocketCodec prebuilt frames through a ByteSource and record on a Recorder,
 * which is both the codec's sink and its listener, what it reports; SocketConnection's factory is
 * tried against a closed port and a refused upgrade. A single-thread executor reads frames from
 * the peer while the test thread drives the library and idles the main looper.
 */
package com.apptimize;

import static java.nio.charset.StandardCharsets.UTF_8;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.util.Pair;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.Proxy;
import java.net.ProtocolException;
import java.net.ServerSocket;
import java.net.URI;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

// The editor connection, started by Apptimize.setup, against the stand-in editor (EditorPeer); then the
// websocket framing rules of WebSocketCodec and the connect-failure path of SocketConnection.
@RunWith(RobolectricTestRunner.class)
public class EditorConnectionTest {
    /**
     * A fixed masking key, so masked test frames are built the same way every run.
     */
    private static final byte[] MASK = {0x11, 0x22, 0x33, 0x44};

    @Test
    public void editorSessionFromStart() throws Exception {
        ExecutorService reader = Executors.newSingleThreadExecutor();
        try (EditorPeer peer = new EditorPeer()) {
            Apptimize.setup(RuntimeEnvironment.getApplication(), "0123456789abcdef", new ApptimizeOptions()
                    .setEditorUrl(peer.url()).setLogLevel(ApptimizeOptions.LogLevel.Verbose));
            // accept(true) takes the library's connection and completes the upgrade; the lines
            // returned are the request the library sent.
            List<String> request = peer.accept(true);
            assertEquals("GET /editor HTTP/1.1", request.get(0));
            assertTrue(request.contains("Upgrade: websocket"));
            EventReporter reporter = Apptimize.eventReporter;
            assertTrue(reporter.isActive());

            // The user's facts change, the experiments are evaluated again and the session's listener sends
            // the editor the variables: one masked binary frame (the message's keys are hidden: they collapse).
            int[] head = new int[2];
            // readFrame blocks, so it runs on the reader thread; head receives the frame's first
            // two bytes.
            Future<byte[]> frame = reader.submit(() -> peer.readFrame(head));
            Apptimize.setCustomerUserId("editor-user");
            // The main looper is idled until the frame arrives or five seconds pass, so posted
            // main-thread work can run while the reader waits.
            for (long end = System.currentTimeMillis() + 5000; !frame.isDone() && System.currentTimeMillis() < end; ) {
                shadowOf(Looper.getMainLooper()).idle();
                Thread.sleep(10);
            }
            JSONObject sent = new JSONObject(new String(frame.get(1, TimeUnit.SECONDS), UTF_8));
            // 0x82 is FIN with the binary opcode; 0x80 shows the client set the mask bit, which
            // frames from a client must carry.
            assertEquals(0x82, head[0]);
            assertEquals(0x80, head[1]);
            assertEquals(0, sent.getJSONArray("").length());

            // A tracked event goes to the editor (EventSender is the reporter's EventSource) as one frame, its
            // hidden keys collapsed; then its own path stops at the AnalyticsManager the hidden database name left null.
            frame = reader.submit(() -> peer.readFrame(head));
            // The frame is read even though track throws, so it was sent before the throw.
            assertThrows(NullPointerException.class, () -> Apptimize.track("purchase"));
            assertEquals("{\"\":{\"\":{}}}", new String(frame.get(5, TimeUnit.SECONDS), UTF_8));

            // A binary message reaches handleMessage: its action is read under a hidden key ("" → ""), which
            // matches the refresh branch: the session refreshes and the callbacks hear notifyChanged.
            CountDownLatch handled = new CountDownLatch(2);
            List<String> calls = new ArrayList<String>();
            // The refresh task and a proxy for SessionCallbacks each count the latch down once;
            // the proxy also records which callback methods were called, and the latch of two
            // waits for both.
            Apptimize.session.refreshTask = new Task() {
                public void run() { handled.countDown(); }
            };
            reporter.setEventHandler((SessionCallbacks) Proxy.newProxyInstance(SessionCallbacks.class.getClassLoader(),
                    new Class<?>[]{SessionCallbacks.class}, (proxy, method, args) -> {
                        calls.add(method.getName());
                        handled.countDown();
                        return null;
                    }));
            // Opcode 2 makes this a binary frame sent from the server side.
            peer.send(2, "{\"action\":\"anything\"}".getBytes(UTF_8));
            assertTrue(handled.await(5, TimeUnit.SECONDS));
            assertEquals("[notifyChanged]", calls.toString());

            // A text frame stops at the codec's hidden charset (WebSocketCodec:362): the connection closes.
            peer.send(1, "{}".getBytes(UTF_8));
            // awaitEnd waits for the library to close the socket; the active flag is then polled
            // for up to two seconds, since it is cleared on another thread.
            assertTrue(peer.awaitEnd());
            for (long end = System.currentTimeMillis() + 2000; reporter.isActive() && System.currentTimeMillis() < end; ) {
                Thread.sleep(5);
            }
            assertFalse(reporter.isActive());
            // The first entry under the connection's tag holds the failure, with the encoding
            // exception as its cause.
            Throwable failure = ShadowLog.getLogsForTag(SocketConnection.TAG).get(0).throwable;
            assertTrue(failure.getCause() instanceof UnsupportedEncodingException);

            // Connected again, the connection ends while the network is lost and opens again when it is back.
            reporter.start();
            peer.accept(true);
            // With the network off the connection closes; turning it back on connects again with
            // no call to start.
            reporter.setNetworkEnabled(false);
            assertTrue(peer.awaitEnd());
            reporter.setNetworkEnabled(true);
            peer.accept(true);
            // and ends when the library is disabled.
            Apptimize.disable();
            assertTrue(peer.awaitEnd());
        } finally {
            // shutdownNow interrupts a reader still blocked in readFrame, so the thread does not
            // outlive the test.
            reader.shutdownNow();
        }
    }

    @Test
    public void framesOfEveryLengthDecodeAndEncode() {
        byte[] small = text(5);
        byte[] medium = text(300);
        byte[] large = text(70000);
        // Five frames in one stream: lengths needing the 7-, 16- and 64-bit fields, masked and
        // not, then a binary frame without FIN followed by its continuation, which the codec joins
        // into one message.
        Recorder r = decode(EditorPeer.frame(0x82, null, small), EditorPeer.frame(0x82, MASK, medium),
                EditorPeer.frame(0x82, null, large), EditorPeer.frame(0x02, MASK, small), EditorPeer.frame(0x80, null, medium));
        assertEquals(new String(small, UTF_8), r.events.poll());
        assertEquals(new String(medium, UTF_8), r.events.poll());
        assertEquals(new String(large, UTF_8), r.events.poll());
        assertEquals(new String(small, UTF_8) + new String(medium, UTF_8), r.events.poll());
        assertEquals("error 0 ", r.events.poll());   // the stream's end
        assertTrue(r.events.isEmpty());

        // Built frames: FIN + binary, masked, with a 7-, 16- or 64-bit length, read back as they were.
        int[][] shapes = {{5, 5, 2}, {300, 126, 4}, {70000, 127, 10}};
        for (int[] shape : shapes) {
            byte[] payload = text(shape[0]);
            // frameBinary masks the payload, so decoding it back shows the codec unmasks with the
            // key it wrote.
            byte[] built = new WebSocketCodec(new Recorder()).frameBinary(payload);
            assertEquals((byte) 0x82, built[0]);
            assertEquals(0x80 | shape[1], built[1] & 0xFF);
            assertEquals(shape[0] + shape[2] + 4, built.length);
            assertEquals(new String(payload, UTF_8), decode(built).events.poll());
        }
    }

    @Test
    public void pingIsAnsweredWithPongAndCloseIsReported() {
        byte[] ping = "ping-data".getBytes(UTF_8);
        // A masked ping, then a close frame whose two payload bytes, 0x03E8, are status 1000 with
        // no reason.
        Recorder r = decode(EditorPeer.frame(0x89, MASK, ping), EditorPeer.frame(0x88, null, new byte[]{0x03, (byte) 0xE8}));
        // The pong goes out through the sink before the close is reported.
        byte[] pong = (byte[]) r.events.poll();
        assertEquals((byte) 0x8A, pong[0]);
        assertEquals(0x80 | ping.length, pong[1] & 0xFF);
        byte[] unmasked = new byte[ping.length];
        for (int i = 0; i < ping.length; i++) {
            // The pong is masked too: its key is in bytes 2 to 5 and its payload starts at byte 6,
            // each payload byte XORed with key byte i mod 4.
            unmasked[i] = (byte) (pong[6 + i] ^ pong[2 + i % 4]);
        }
        assertArrayEquals(ping, unmasked);
        // A close with no reason reports a null message; the stream's end follows as error 0 with
        // an empty message.
        assertEquals("error 1000 null", r.events.poll());
        assertEquals("error 0 ", r.events.poll());
    }

    @Test
    public void protocolErrorsAndTheHiddenCharsetThrow() {
        // A 64-bit length beyond an int (2^32 + 5): read as a long it is refused (an int shift read 6).
        byte[] tooLong = {(byte) 0x82, 127, 0, 0, 0, 1, 0, 0, 0, 5, 1, 2, 3, 4, 5, 6};
        assertThrows(ProtocolException.class, () -> decode(tooLong));
        // 0xC2 sets the first reserved bit on a FIN binary frame.
        assertThrows(ProtocolException.class, () -> decode(EditorPeer.frame(0xC2, null, text(1))));  // reserved bit
        // 0x09 is a ping without FIN, and control frames may not be fragmented.
        assertThrows(ProtocolException.class, () -> decode(EditorPeer.frame(0x09, null, text(1))));  // fragmented ping
        // 0x80 is a final continuation frame with no message begun before it.
        assertThrows(ProtocolException.class, () -> decode(EditorPeer.frame(0x80, null, text(1))));  // lone continuation
        // Text (and a close frame's reason) goes through the hidden charset name (WebSocketCodec:362).
        RuntimeException text = assertThrows(RuntimeException.class, () -> decode(EditorPeer.frame(0x81, null, text(3))));
        assertTrue(text.getCause() instanceof UnsupportedEncodingException);
    }

    @Test
    public void connectFailuresReachTheListener() throws Exception {
        // Binding port 0 takes a free port, and closing it leaves a port nobody listens on, so the
        // connect is refused.
        ServerSocket closed = new ServerSocket(0);
        closed.close();
        Recorder refused = new Recorder();
        SocketConnection.FACTORY.createRequest(URI.create("ws://127.0.0.1:" + closed.getLocalPort() + "/"), refused,
                new ArrayList<Pair<String, String>>());
        // The refused connect is reported as onError with code 0 and an empty message; the poll
        // waits because the report arrives on another thread.
        assertEquals("error 0 ", refused.events.poll(5, TimeUnit.SECONDS));

        try (EditorPeer peer = new EditorPeer()) {
            Recorder rejected = new Recorder();
            SocketConnection.FACTORY.createRequest(URI.create(peer.url()), rejected, new ArrayList<Pair<String, String>>());
            // accept(false) takes the connection but refuses the upgrade, and the listener
            // receives a ProtocolException through onException.
            peer.accept(false);
            assertTrue(rejected.events.poll(5, TimeUnit.SECONDS) instanceof ProtocolException);
        }
    }

    private static byte[] text(int length) {
        byte[] bytes = new byte[length];
        for (int i = 0; i < length; i++) {
            // Letters cycle from a to z, so any length is plain ASCII and a lost or shifted byte
            // shows up in the string.
            bytes[i] = (byte) ('a' + i % 26);
        }
        return bytes;
    }

    private static Recorder decode(byte[]... frames) {
        // All frames go into one stream, so the codec reads them back to back as it would from a
        // socket, until the stream ends.
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (byte[] frame : frames) {
            stream.write(frame, 0, frame.length);
        }
        Recorder recorder = new Recorder();
        new WebSocketCodec(recorder).readFrom(new ByteSource(new ByteArrayInputStream(stream.toByteArray())));
        return recorder;
    }

    // The codec's sink and listener: records what it is told, in order.
    private static class Recorder implements MessageSink, ResultListener {
        final BlockingQueue<Object> events = new LinkedBlockingQueue<Object>();

        public ResultListener getListener() { return this; }
        public void send(byte[] frame) { events.add(frame); }
        public void sendBinary(byte[] data) { }
        public void close() { }
        public void onBytes(byte[] bytes) { events.add(new String(bytes, UTF_8)); }
        public void onComplete() { events.add("complete"); }
        public void onError(int code, String message) { events.add("error " + code + " " + message); }
        public void onException(Exception exception) { events.add(exception); }
        public void onText(String text) { events.add("text " + text); }
    }
}
