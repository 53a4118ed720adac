/*
 * Runs as a task that posts a DeferredModeUpdate, which carries this task and its mode flag,
 * through ThreadDispatcher.
 */
package com.apptimize;

final class DeferredModeTask extends Task {
    final boolean mode;

    DeferredModeTask(boolean mode) {
        this.mode = mode;
    }

    @Override
    public void run() {
        ThreadDispatcher.post(new DeferredModeUpdate(this));
    }
}
