/*
 * Runs the task held by a ScheduledRunTask while the dispatcher's runningThread field names the
 * current thread, with begin and end calls on the global tracer when one is set.
 */
package com.apptimize;

class ThreadTrackingTask extends Task {
  final ScheduledRunTask scheduledRun;

  ThreadTrackingTask(ScheduledRunTask scheduledRun) {
    this.scheduledRun = scheduledRun;
  }

  @Override
  public void run() {
    synchronized (this) {
      Thread oldThread = scheduledRun.dispatcher.runningThread;
      // The previous value is saved and put back in finally. An inner run therefore restores the
      // outer thread, even when the wrapped task throws.
      scheduledRun.dispatcher.runningThread = Thread.currentThread();
      try {
        if (Tracing.tracer != null)
          Tracing.tracer.begin(scheduledRun.runnable);

        scheduledRun.runnable.run();
      } finally {
        if (Tracing.tracer != null)
          Tracing.tracer.end();

        scheduledRun.dispatcher.runningThread = oldThread;
      }
    }
  }
}
