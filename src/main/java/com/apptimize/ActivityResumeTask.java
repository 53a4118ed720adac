/*
 * Replays the start of an activity's lifecycle through the callbacks wrapper as one task, calling
 * the created callback and then the resumed callback for the stored activity.
 */
package com.apptimize;

import android.app.Activity;

class ActivityResumeTask extends Task {
    ActivityResumeTask(LifecycleHost lifecycleHost, LifecycleCallbacksWrapper wrapper, Activity activity) {
        this.lifecycleHost = lifecycleHost;
        this.wrapper = wrapper;
        this.activity = activity;
    }

    @Override
    public void run() {
        // The created callback runs first and gets a null saved-state bundle, so the wrapper sees
        // created before resumed, in the same order the platform uses.
        this.wrapper.onActivityCreated(this.activity, null);
        this.wrapper.onActivityResumed(this.activity);
    }

    final LifecycleHost lifecycleHost;

    final LifecycleCallbacksWrapper wrapper;
    final Activity activity;
}
