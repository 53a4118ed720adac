/*
 * Wraps one step of work meant for an Activity; callers go through runOn, which filters out a
 * missing activity.
 */
package com.apptimize;

import android.app.Activity;

// A view-layer step that needs the activity it is meant for; the Dispatcher runs it through an
// ActivityTaskRunnable.
abstract class ActivityLifecycleCallback {
    public abstract void onActivity(Activity activity);

    // Runs the step for the activity, if there is one.
    final void runOn(Activity activity) {
        // With a null activity the step is dropped without notice.
        if (activity != null) {
            onActivity(activity);
        }
    }
}
