/*
 * When run, posts a new SchedulerCallback wrapping this task to the stored Dispatcher.
 */
package com.apptimize;

class SchedulerTask extends Task {
  final Dispatcher scheduler;
  final ShotManager shotManager;

  SchedulerTask(ShotManager shotManager, Dispatcher scheduler) {
    this.shotManager = shotManager;
    this.scheduler = scheduler;
  }

  @Override
  public void run() {
    scheduler.post(new SchedulerCallback(this));
  }
}
