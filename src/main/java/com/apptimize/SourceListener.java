/*
 * Forwards each event unchanged to sendCustomEvent; the second constructor argument is ignored and
 * nothing is filtered.
 */
package com.apptimize;

import java.util.Map;

// EventReporter's listener on an EventSource: each custom event goes to the editor.
class SourceListener {
    private final EventReporter reporter;

    SourceListener(EventReporter reporter, Object unused) {
        this.reporter = reporter;
    }

    void onEvent(String name, EventType type, Map<String, Object> info) {
        reporter.sendCustomEvent(name, type, info);
    }
}
