/*
 * Calls the tracker's flush on whatever thread runs the task.
 */
package com.apptimize;

class TrackerFlushTask extends Task {
  final ActivityViewTracker tracker;

  TrackerFlushTask(ActivityViewTracker tracker) {
    this.tracker = tracker;
  }

  @Override
  public void run() {
    tracker.flush();
  }
}
