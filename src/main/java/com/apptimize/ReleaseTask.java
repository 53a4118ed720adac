/*
 * Makes the worker ready and then releases its state, in that order, as one task.
 */
package com.apptimize;

// Release our state
class ReleaseTask extends Task {
    ReleaseTask(EventLogWorker worker) {
        this.outer = worker;
    }

    @Override
    public void run() {
        EventLogWorker.ensureReady(outer);
        EventLogWorker.release(outer);
    }

    final EventLogWorker outer;
}
