/*
 * Runs the wrapped task when there is one; with a null task this step does nothing.
 */
package com.apptimize;

// The last step of StateManager's chain over stored metadata: runs the caller's task, if any.
final class CallbackTask extends Task {
    final Task task;

    CallbackTask(StateManager stateManager, Task task) {
        this.task = task;
    }

    @Override
    public void run() {
        if (task != null) {
            task.run();
        }
    }
}
