/*
 * An immutable triple of the numeric session id, the ApptimizeSession and a JSON object of device
 * details; getSessionId returns the id, and the other fields are read directly.
 */
package com.apptimize;

import org.json.JSONObject;

// What is told of a running session (SessionJson, the debug log): its id, the session (which describes its
// user and experiments), and the device facts.
class SessionState {
    final int identifier;
    final ApptimizeSession descriptor;
    final JSONObject details;

    SessionState(int identifier, ApptimizeSession descriptor, JSONObject details) {
        this.identifier = identifier;
        this.descriptor = descriptor;
        this.details = details;
    }

    int getSessionId() {
        return identifier;
    }
}
