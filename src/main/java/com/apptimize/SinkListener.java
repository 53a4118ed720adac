/*
 * Forwards only creation, resume and stop to the tracker methods of the same names; no other
 * lifecycle events are overridden here.
 */
package com.apptimize;

import android.app.Activity;

// Passes the app's activity lifecycle (from the EventSink) to the tracker.
class SinkListener extends ActivityListener {
    private final ActivityViewTracker tracker;

    SinkListener(ActivityViewTracker tracker, Object unused) {
        this.tracker = tracker;
    }

    @Override
    void onActivityCreated(Activity activity) {
        tracker.onActivityCreated(activity);
    }

    @Override
    void onActivityResumed(Activity activity) {
        tracker.onActivityResumed(activity);
    }

    @Override
    void onActivityStopped(Activity activity) {
        tracker.onActivityStopped(activity);
    }
}
