package com.apptimize;

// A step over new metadata that runs the request (Counter) once its work is started (async) or at once.
interface TaskExecutor {
    void executeAsync(ExperimentNode experimentNode, Counter counter);

    void executeNow(ExperimentNode experimentNode, Counter counter);
}
