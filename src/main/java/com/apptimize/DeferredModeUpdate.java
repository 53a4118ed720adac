/*
 * Keeps the whole DeferredModeTask, so its mode field is read when the update runs, not when the
 * update is built.
 */
package com.apptimize;

// Applies a DeferredModeTask's mode to the hook layer's live mode, on the main thread.
class DeferredModeUpdate extends Task {
    final DeferredModeTask task;

    DeferredModeUpdate(DeferredModeTask task) {
        this.task = task;
    }

    @Override
    public void run() {
        HookManager.setLiveMode(task.mode);
    }
}
