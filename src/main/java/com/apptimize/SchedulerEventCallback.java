/*
 * Behaves exactly as SchedulerCallback does; only its constructor differs, copying the dispatcher
 * and ShotManager from a ScheduleEventTask.
 */
package com.apptimize;

// The SchedulerCallback of a capture asked for at once (ScheduleEventTask).
class SchedulerEventCallback extends SchedulerCallback {
    SchedulerEventCallback(ScheduleEventTask task) {
        super(task.scheduler, task.shotManager);
    }
}
