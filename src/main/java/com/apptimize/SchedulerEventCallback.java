package com.apptimize;

import android.app.Activity;

// On the view dispatcher with the current activity: captures it once the pending view work is done.
class SchedulerEventCallback extends ActivityLifecycleCallback {
    private final ScheduleEventTask task;

    SchedulerEventCallback(ScheduleEventTask task) {
        this.task = task;
    }

    @Override
    public void onActivity(Activity activity) {
        task.scheduler.runDeferred(new ActivityDispatchTask(task.shotManager, activity));
    }
}
