/*
 * Forwards popup attach and detach events unchanged to the ActivityViewTracker and keeps no state
 * of its own.
 */
package com.apptimize;

import android.view.View;

// Passes the ListenerHub's window events (a popup shown or dismissed) to the tracker.
class BusListener {
    private final ActivityViewTracker tracker;

    BusListener(ActivityViewTracker tracker, Object unused) {
        this.tracker = tracker;
    }

    void onViewAttached(Popup popup, View view) {
        tracker.onViewAttached(popup, view);
    }

    void onViewDetached(Popup popup) {
        tracker.onViewDetached(popup);
    }
}
