/*
 * Refuses nothing itself: a task the worker pool's executor will not take is neither run nor
 * retried, only logged as a warning with its string form.
 */
package com.apptimize;

import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadPoolExecutor;

// Logs a task that the worker pool refused (it is shut down).
class WorkerPoolHandler implements RejectedExecutionHandler {
    @Override
    public void rejectedExecution(Runnable task, ThreadPoolExecutor pool) {
        Logger.warn(ThreadPools.className, "rejected " + task);
    }
}
