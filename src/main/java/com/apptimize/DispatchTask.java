/*
 * Wraps a TaskRequest; running the task hands the request to ThreadUtils.runWithTag under
 * TaskDispatcher's tag. The dispatcher argument is not kept.
 */
package com.apptimize;

// Runs a request handed to a TaskDispatcher on its executor, logging what it throws.
class DispatchTask extends Task {
    final TaskRequest request;

    DispatchTask(TaskDispatcher dispatcher, TaskRequest request) {
        this.request = request;
    }

    @Override
    public void run() {
        ThreadUtils.runWithTag(TaskDispatcher.TAG, request);
    }
}
