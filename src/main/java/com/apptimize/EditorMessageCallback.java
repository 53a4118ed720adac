/*
 * Passes each editor message to EventReporter.handleMessage along with the reporter's sdkInfo,
 * which is read at call time. The second constructor argument is unused.
 */
package com.apptimize;

import org.json.JSONObject;

// EventReporter's callback from its SocketClient: each message from the editor goes to handleMessage.
class EditorMessageCallback {
    private final EventReporter reporter;

    EditorMessageCallback(EventReporter reporter, Object unused) {
        this.reporter = reporter;
    }

    void onMessage(JSONObject message) {
        reporter.handleMessage(message, reporter.sdkInfo);
    }
}
