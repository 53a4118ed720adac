/*
 * Runs each submitted TaskRequest on the given executor, wrapped in a DispatchTask that also
 * receives this dispatcher.
 */
package com.apptimize;

import java.util.concurrent.ExecutorService;

public class TaskDispatcher {
    private final ExecutorService executor;

    public TaskDispatcher(ExecutorService executor) {
        this.executor = executor;
    }

    static final String TAG = TaskDispatcher.class.getSimpleName();

    public void submit(TaskRequest task) {
        executor.submit(new DispatchTask(this, task));
    }

}
