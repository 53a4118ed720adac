/*
 * Eight abstract handlers do the work, and the default methods only map other call names onto
 * them.
 */
package com.apptimize;

import org.json.JSONObject;

// The view tracker's handlers of the editor session (SessionListener). EventReporter and DiagnosticLog
// call them under their own names, each routed to its handler below.
interface SessionCallbacks {
    void onFinish();

    void onSuspend();

    void onReset(JSONObject payload);

    void onSnapshot(JSONObject payload);

    void onContext(JSONObject payload);

    void onClear(JSONObject payload);

    void onMessage(JSONObject payload);

    void onWysiwygData(JSONObject payload);

    // the experiments changed: the tracked views are reset
    default void notifyChanged() {
        onReset(null);
    }

    // sent views are sent again on the next capture
    default void refresh() {
        onClear(null);
    }

    // the editor asks for snapshots
    default void onRequest(JSONObject message) {
        onSnapshot(message);
    }

    /**
     * The message is discarded; only the suspension happens.
     */
    default void onAction(JSONObject message) {
        onSuspend();
    }

    default void onUpdate(JSONObject message) {
        onWysiwygData(message);
    }

    // image data the editor sends
    default void onNotice(JSONObject message) {
        onContext(message);
    }

    default void applyMessage(JSONObject message) {
        onMessage(message);
    }

    /**
     * The message is discarded, and the session is finished whatever it contains.
     */
    default void onCommand(JSONObject message) {
        onFinish();
    }
}
