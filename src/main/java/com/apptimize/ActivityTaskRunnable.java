/*
 * Runs an ActivityLifecycleCallback against the Activity captured at construction, wrapping the
 * call in begin and end calls on the global tracer when one is set.
 */
package com.apptimize;

import android.app.Activity;

class ActivityTaskRunnable extends Task {
  final ActivityLifecycleCallback taskToRun;
  final Activity expectedActivity;
  final Dispatcher dispatcher;

  ActivityTaskRunnable(Dispatcher dispatcher, ActivityLifecycleCallback taskToRun, Activity activity) {
    this.dispatcher = dispatcher;
    this.taskToRun = taskToRun;
    this.expectedActivity = activity;
  }

  @Override
  public void run() {
    try {
      if (Tracing.tracer != null)
        Tracing.tracer.beginActivityTask(taskToRun);

      taskToRun.runOn(expectedActivity);
    } finally {
      if (Tracing.tracer != null)
        Tracing.tracer.end();
    }
  }
}
