/*
 * Runs the holder's ten steps on the calling thread in a fixed order, prepare first and finish
 * last. An exception from any step skips the remaining steps and the count update.
 */
package com.apptimize;

class StartupStepsTask extends Task {
    final StartupSteps holder;

    StartupStepsTask(StartupSteps holder) {
        this.holder = holder;
    }

    @Override
    public void run() {
        // The count is read before the steps and written back as that value plus one afterwards,
        // only when Task.trackingFlag is nonzero. For example, 3 becomes 4, and any change a step
        // makes to it is overwritten.
        int syncCounter = StartupSteps.invocations;
        this.holder.prepare();
        this.holder.configure();
        this.holder.load();
        this.holder.restore();
        this.holder.register();
        this.holder.attach();
        this.holder.install();
        this.holder.connect();
        this.holder.activate();
        this.holder.finish();
        if (Task.trackingFlag != 0) {
            StartupSteps.invocations = syncCounter + 1;
        }
    }
}
