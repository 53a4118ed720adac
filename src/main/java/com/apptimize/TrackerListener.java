/*
 * The second constructor argument is ignored. On attach it records the object's activity with the
 * tracker before passing on the attach, so the activity is in place when onObjectAttached runs.
 * Detach and removal pass straight through.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

// Passes the ViewObserver's object (fragment) events to the tracker.
class TrackerListener {
    private final ActivityViewTracker tracker;

    TrackerListener(ActivityViewTracker tracker, Object unused) {
        this.tracker = tracker;
    }

    void onObjectAttached(Object object, Activity activity, View view, Integer position) {
        tracker.putActivityState(object, activity);
        tracker.onObjectAttached(object, view, position);
    }

    void onObjectDetached(Object object) {
        tracker.onObjectDetached(object);
    }

    void onObjectRemoved(Object object) {
        tracker.onObjectRemoved(object);
    }
}
