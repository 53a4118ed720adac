/*
 * Hands the stored Activity to ShotManager.processActivity when run, so that call can be queued as
 * a Task and executed later.
 */
package com.apptimize;

import android.app.Activity;

class ActivityDispatchTask extends Task {
  final Activity activity;
  final ShotManager shotManager;

  ActivityDispatchTask(ShotManager shotManager, Activity activity) {
    this.shotManager = shotManager;
    this.activity = activity;
  }

  @Override
  public void run() {
    shotManager.processActivity(activity);
  }
}
