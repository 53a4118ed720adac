/*
 * Makes the worker ready and then marks it started, so started is set only after the ready call.
 */
package com.apptimize;

// Marks the worker as started
class MarkReadyTask extends Task {
    MarkReadyTask(EventLogWorker worker) {
        this.outer = worker;
    }

    @Override
    public void run() {
        EventLogWorker.ensureReady(outer);
        EventLogWorker.setStarted(outer, true);
    }

    final EventLogWorker outer;
}
