/*
 * Does no work itself: it posts an ApplyStylesTask to the tracker's eventQueue, so the re-apply
 * runs there and not on the caller's thread.
 */
package com.apptimize;

// Has the view dispatcher re-apply the session state to every tracked root (ApplyStylesTask).
class StylesRefreshTask extends Task {
    final ActivityViewTracker tracker;

    StylesRefreshTask(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void run() {
        tracker.eventQueue.post(new ApplyStylesTask(this));
    }
}
