/*
 * Builder with event name "heartbeat" and no setters. create is the only way to get one, since the
 * constructor is private.
 */
package com.apptimize;

// A heartbeat: the session is alive (the common fields only).
final class HeartbeatEvent extends Builder<HeartbeatEvent, Counters> {
    private HeartbeatEvent() {
        super("heartbeat");
    }

    static HeartbeatEvent create() {
        return new HeartbeatEvent();
    }
}
