/*
 * run simply runs the wrapped Runnable on the current thread, which lets any plain Runnable go
 * where a Task is required.
 */
package com.apptimize;

// A request to run a task somewhere else (ThreadDispatcher, TaskDispatcher, DeviceInfoUtils.postToMainThread);
// also holds two process-wide debug counters, 0 unless debugging.
class TaskRequest extends Task {
    static int count;
    static int value;

    private final Runnable task;

    TaskRequest(Runnable task) {
        this.task = task;
    }

    @Override
    public void run() {
        task.run();
    }
}
