/*
 * An ActivityListener that reacts only to creation, handing each new activity to the data
 * manager's observer.
 */
package com.apptimize;

import android.app.Activity;

// With object tracking rolled out: has the ViewObserver follow the fragments of each new activity.
class ActiveSinkListener extends ActivityListener {
    private final ActivityViewTracker tracker;

    /**
     * The second argument is not kept.
     */
    ActiveSinkListener(ActivityViewTracker tracker, Object unused) {
        this.tracker = tracker;
    }

    @Override
    void onActivityCreated(Activity activity) {
        tracker.dataManager.getObserver().watch(activity);
    }
}
