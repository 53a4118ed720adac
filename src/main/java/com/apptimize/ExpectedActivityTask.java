/*
 * When run, passes a ScheduledActivityTask built around this task to ThreadUtils.runWithTag under
 * Dispatcher.TAG. That gives the nested task access to the stored dispatcher and activity.
 */
package com.apptimize;

import android.app.Activity;

class ExpectedActivityTask extends Task {
  final Activity expectedActivity;
  final Dispatcher dispatcher;

  ExpectedActivityTask(Dispatcher dispatcher, Activity activity) {
    this.dispatcher = dispatcher;
    this.expectedActivity = activity;
  }

  @Override
  public void run() {
    ThreadUtils.runWithTag(Dispatcher.TAG, new ScheduledActivityTask(this));
  }
}
