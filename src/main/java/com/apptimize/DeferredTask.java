/*
 * Running this task does not run the runnable directly. It posts a RunnableWrapper around this
 * task to ThreadDispatcher.
 */
package com.apptimize;

// Runs its runnable later, on the main thread (through a RunnableWrapper).
class DeferredTask extends Task {
    final Runnable runnable;

    DeferredTask(Runnable runnable) {
        this.runnable = runnable;
    }

    @Override
    public void run() {
        ThreadDispatcher.post(new RunnableWrapper(this));
    }
}
