/*
 * When given the current activity, it queues an ActivityDispatchTask for the ShotManager through
 * runDeferred, so the capture runs only after the dispatcher's pending work. One constructor
 * copies both collaborators from a SchedulerTask.
 */
package com.apptimize;

import android.app.Activity;

// On the view dispatcher with the current activity: captures it once the pending view work is done.
class SchedulerCallback extends ActivityLifecycleCallback {
    private final Dispatcher scheduler;
    private final ShotManager shotManager;

    SchedulerCallback(SchedulerTask task) {
        this(task.scheduler, task.shotManager);
    }

    SchedulerCallback(Dispatcher scheduler, ShotManager shotManager) {
        this.scheduler = scheduler;
        this.shotManager = shotManager;
    }

    @Override
    public void onActivity(Activity activity) {
        scheduler.runDeferred(new ActivityDispatchTask(shotManager, activity));
    }
}
