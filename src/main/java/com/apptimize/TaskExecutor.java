/*
 * Both methods take the node being processed and the request; they differ only in timing.
 */
package com.apptimize;

// A step over new metadata that runs the request (TaskRequest) once its work is started (async) or at once.
interface TaskExecutor {
    void executeAsync(ExperimentNode experimentNode, TaskRequest request);

    void executeNow(ExperimentNode experimentNode, TaskRequest request);
}
