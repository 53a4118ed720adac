package com.apptimize;

class ResetFragmentTask extends Task {
  final ActivityViewTracker ActivityViewTracker;

  ResetFragmentTask(ActivityViewTracker ActivityViewTracker) {
    this.ActivityViewTracker = ActivityViewTracker;
  }

  @Override
  public void run() {
    ActivityViewTracker.flush();
  }
}
