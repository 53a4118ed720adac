/*
 * start opens a connection only when none is held, and handleComplete, called when the connection
 * has closed, is the only place that clears it. stop, reset and disconnect ask the open connection
 * to close. Incoming text and bytes are parsed as JSON, and messages that are not JSON are logged
 * and dropped. send reads the connection once and drops the message when there is none.
 */
package com.apptimize;

import android.util.Pair;

import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

// EventReporter's link to the editor: opens the connection at the editor's URL through the RequestFactory,
// hands each JSON message it receives to its callback (EditorMessageCallback) and sends JSON messages as binary
// frames. ForwardingCallback routes the connection's events here.
class SocketClient {
    static final String TAG = SocketClient.class.getSimpleName();
    private final String apiUrl;
    private final RequestFactory requestFactory;
    private final EditorMessageCallback callback;
    private final ConfigProvider config;
    /**
     * Volatile so that send and isActive, which take no lock, see the assignments that start and
     * handleComplete make under the lock.
     */
    volatile MessageSink connection;

    SocketClient(String apiUrl, RequestFactory requestFactory, EditorMessageCallback callback, ConfigProvider config) {
        this.apiUrl = apiUrl;
        this.requestFactory = requestFactory;
        this.callback = callback;
        this.config = config;
    }

    synchronized void start() {
        if (connection == null) {
            connection = requestFactory.createRequest(URI.create(apiUrl), new ForwardingCallback(this),
                    new ArrayList<Pair<String, String>>());
        }
    }

    // Closes the connection on this thread: Apptimize.disable has it closed before the library counts as disabled.
    void stop() {
        ThreadUtils.runWithTag(TAG, new CloseTask(this, config));
    }

    // Drops the connection and opens a new one.
    synchronized void reset() {
        disconnect();
        start();
    }

    synchronized void disconnect() {
        // Reads the field once, so a concurrent handleComplete that clears it can't cause a null
        // dereference; the field itself stays set until handleComplete runs.
        MessageSink open = connection;
        if (open != null) {
            open.close();
        }
    }

    boolean isActive() {
        // True from start until handleComplete, including while a close is under way.
        return connection != null;
    }

    // The app key the connection was opened for.
    String getKey() {
        return config.appKey;
    }

    void send(JSONObject message) {
        // The same single read as in disconnect, since send takes no lock.
        MessageSink open = connection;
        if (open == null) {
            Logger.verbose(TAG, "not connected, dropped " + message);
            return;
        }
        // Messages go out as the UTF-8 bytes of the JSON text in a binary frame, matching the
        // UTF-8 decoding in handleBytes.
        open.sendBinary(message.toString().getBytes(StandardCharsets.UTF_8));
    }

    // The connection was closed.
    synchronized void handleComplete() {
        connection = null;
    }

    void handleText(String text) {
        JSONObject message;
        try {
            // Parse failures are logged and dropped, so the callback only ever sees well-formed
            // objects.
            message = new JSONObject(text);
        } catch (JSONException e) {
            Logger.warn(TAG, "not a JSON message: " + text);
            return;
        }
        callback.onMessage(message);
    }

    void handleBytes(byte[] bytes) {
        // Bytes are decoded as UTF-8 and take the same path as text frames.
        handleText(new String(bytes, StandardCharsets.UTF_8));
    }

    void handleError(String message) {
        Logger.info(TAG, "connection closed: " + message);
        // An error closes the connection; the field is cleared only when handleComplete follows.
        disconnect();
    }

    void handleException(Exception e) {
        // Only logs; the connection is not closed here.
        Logger.error(TAG, "connection failed", e);
    }
}
