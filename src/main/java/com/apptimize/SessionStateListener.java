/*
 * Each onStateChanged call makes the tracker schedule a new snapshot, passing false, and does
 * nothing else.
 */
package com.apptimize;

// Hears the tracker's session change its capture config and has the tracker take a new snapshot.
class SessionStateListener {
    private final ActivityViewTracker tracker;

    SessionStateListener(ActivityViewTracker tracker, Object unused) {
        this.tracker = tracker;
    }

    void onStateChanged() {
        tracker.scheduleSnapshot(false);
    }
}
