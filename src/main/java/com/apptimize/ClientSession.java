/*
 * Ties session start and end to state changes: updateState passes the new state to setState, which
 * calls the subclass's startSession or endSession only on the right transitions. ActivityTracker
 * measures the span from the first touch of a session to the last one before it stops.
 */
package com.apptimize;

import java.util.Timer;

// The side of the session that follows the app's activities through its ActivityLifecycleListener: whether
// the library is disabled, whether changes go to explicitly enabled activities only, when the user was last
// active, and the session's start (state 1, on a resume or pause) and end (state -1, on the session stop).
abstract class ClientSession {
    volatile boolean disabled;
    final boolean enabledActivitiesOnly;
    final ActivityTracker activityTracker = new ActivityTracker();
    // The timer of the running session's periodic work; a new one is made at each start.
    volatile Timer sessionTimer = new Timer(true);
    /**
     * Holds 0 until the first update; setState acts only on the values 1 and -1.
     */
    private int state;

    ClientSession(boolean enabledActivitiesOnly) {
        this.enabledActivitiesOnly = enabledActivitiesOnly;
    }

    // Applies the session's changes to the resumed activity.
    abstract void applyChanges();

    abstract void startSession();

    abstract void endSession();

    static void updateState(ClientSession session, int state) {
        session.setState(state);
    }

    /**
     * Synchronized, so a start and an end never run at once; 0 to 1 starts, 1 to 1 does nothing, 1
     * to -1 ends, 0 to -1 does nothing, and -1 to 1 starts again.
     */
    private synchronized void setState(int newState) {
        int old = state;
        state = newState;
        if (newState == 1 && old != 1) {
            startSession();
        } else if (newState == -1 && old == 1) {
            endSession();
        }
    }

    // How long the user was active in the session: from the first touch to the last one before the stop.
    static final class ActivityTracker {
        private long started;
        private long lastActive;
        private long lastSpan;

        synchronized void touch() {
            lastActive = FileUtil.now();
            if (started == 0) {
                started = lastActive;
            }
        }

        synchronized void stop() {
            // Example: touches at 100 and 250 followed by a stop give 150, and a stop with no
            // touch since the previous stop gives 0.
            lastSpan = started == 0 ? 0 : lastActive - started;
            started = 0;
        }

        synchronized long lastSpan() {
            return lastSpan;
        }
    }
}
