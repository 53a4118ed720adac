/*
 * When run, executes the wrapped task inside a ThreadTrackingTask through ThreadUtils.runWithTag
 * under Dispatcher.TAG.
 */
package com.apptimize;

class ScheduledRunTask extends Task {
  final Task runnable;
  final Dispatcher dispatcher;

  ScheduledRunTask(Dispatcher dispatcher, Task runnable) {
    this.dispatcher = dispatcher;
    this.runnable = runnable;
  }

  @Override
  public void run() {
    ThreadUtils.runWithTag(Dispatcher.TAG, new ThreadTrackingTask(this));
  }
}
