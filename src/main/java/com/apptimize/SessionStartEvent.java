/*
 * Instances come only from create, and the event's type name is fixed as "sessionStart".
 */
package com.apptimize;

// A session has started (the common fields only).
final class SessionStartEvent extends Builder<SessionStartEvent, Counters> {
    private SessionStartEvent() {
        super("sessionStart");
    }

    static SessionStartEvent create() {
        return new SessionStartEvent();
    }
}
