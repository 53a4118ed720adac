package com.apptimize;

import org.json.JSONObject;

// EventReporter's callback from its SocketClient: each message from the editor goes to handleMessage.
class WaitingObject {
    private final EventReporter reporter;

    WaitingObject(EventReporter reporter, Object unused) {
        this.reporter = reporter;
    }

    void onMessage(JSONObject message) {
        reporter.handleMessage(message, reporter.sdkInfo);
    }
}
