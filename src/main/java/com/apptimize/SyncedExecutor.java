package com.apptimize;

import java.util.concurrent.Executor;

// A clock whose tasks run on an executor: each task first takes the source clock's elapsed time as this
// clock's elapsed base (ClockSyncTask), so that what the task reads from this clock starts there and counts up.
class SyncedExecutor extends SyncedClock {
    private final SyncedClock source;
    private final Executor executor;

    SyncedExecutor(SyncedClock source, Executor executor) {
        this.source = source;
        this.executor = executor;
    }

    void execute(Task task) {
        executor.execute(new ClockSyncTask(this, source, task));
    }
}
