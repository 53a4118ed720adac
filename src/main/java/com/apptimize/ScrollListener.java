/*
 * Any scroll in a window it observes ends the tracker's current session through endSession; no
 * scroll position is passed on.
 */
package com.apptimize;

import android.view.ViewTreeObserver;

// A tracked window scrolled: the editor needs a new snapshot.
class ScrollListener implements ViewTreeObserver.OnScrollChangedListener {
    private final ActivityViewTracker tracker;

    ScrollListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onScrollChanged() {
        tracker.endSession();
    }
}
