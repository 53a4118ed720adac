/*
 * Registered as a global-layout listener on a view tree observer, so every layout pass of that
 * tree calls endSession on the tracker.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

// A tracked window was laid out again: the editor needs a new snapshot.
class LayoutListener implements ViewTreeObserver.OnGlobalLayoutListener {
    private final ActivityViewTracker tracker;

    LayoutListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onGlobalLayout() {
        tracker.endSession();
    }
}
