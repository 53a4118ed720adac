/*
 * startTime is read once, when the object is made. For example, a start of 1000 and a later
 * reading of 1600 give a session value of 600, while hlcEventsSentTimestamp gives 1600.
 */
package com.apptimize;

// The clock readings EventSender stamps on each event (ConfigProvider.timestamps()): the library's start
// time, and the time an event is sent on the synced clock (hlc) and within this run (since the start).
final class Timestamps {
    private final SyncedClock clock;
    private final long startTime;

    Timestamps(SyncedClock clock) {
        this.clock = clock;
        this.startTime = clock.now();
    }

    long startTime() {
        return startTime;
    }

    long hlcEventsSentTimestamp() {
        return clock.now();
    }

    long sessionEventsSentTimestamp() {
        return clock.now() - startTime;
    }
}
