/*
 * Holds a single reason string. toString returns it as is, so logging the event prints just the
 * reason.
 */
package com.apptimize;

// The payload of an error event the library reports: why hook loading was blocked.
class ErrorEvent {
    final String reason;

    ErrorEvent(String reason) {
        this.reason = reason;
    }

    @Override
    public String toString() {
        return reason;
    }
}
