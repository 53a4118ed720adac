/*
 * When run, posts a new SchedulerEventCallback wrapping this task to the stored Dispatcher.
 */
package com.apptimize;

class ScheduleEventTask extends Task {
  final Dispatcher scheduler;
  final ShotManager shotManager;

  ScheduleEventTask(ShotManager shotManager, Dispatcher scheduler) {
    this.shotManager = shotManager;
    this.scheduler = scheduler;
  }

  @Override
  public void run() {
    scheduler.post(new SchedulerEventCallback(this));
  }
}
