package com.apptimize;

class ThreadTrackingTask extends Task {
  final ScheduledRunTask ScheduledRun;

  ThreadTrackingTask(ScheduledRunTask ScheduledRun) {
    this.ScheduledRun = ScheduledRun;
  }

  @Override
  public void run() {
    synchronized (this) {
      Thread oldThread = ScheduledRun.dispatcher.runningThread;
      ScheduledRun.dispatcher.runningThread = Thread.currentThread();
      try {
        if (Tracing.tracer != null)
          Tracing.tracer.begin(ScheduledRun.runnable);

        ScheduledRun.runnable.run();
      } finally {
        if (Tracing.tracer != null)
          Tracing.tracer.end();

        ScheduledRun.dispatcher.runningThread = oldThread;
      }
    }
  }
}
