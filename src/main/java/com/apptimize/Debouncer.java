/*
 * Merges a burst of requests into one run of a task. Each schedule call cancels the run still
 * waiting and books a new one on the shared scheduled executor, so only the last request of a
 * burst fires.
 */
package com.apptimize;

import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;

// Runs its task once, the given delay after the latest request (a new request pushes a pending run back).
final class Debouncer {
    private final ScheduledExecutorService executor;
    private final Task task;
    /**
     * The run booked most recently. It stays set after that run has happened.
     */
    private ScheduledFuture<?> pending;

    Debouncer(ScheduledExecutorService executor, Task task) {
        this.executor = executor;
        this.task = task;
    }

    /**
     * Synchronized so that the cancel and the replacement of pending happen as one step.
     * cancel(false) lets a run that has already started finish. Example: schedule(500) at t=0 and
     * again at t=300 runs the task once, at t=800.
     */
    synchronized void schedule(long ms) {
        if (pending != null) {
            pending.cancel(false);
        }
        pending = executor.schedule(task, ms, TimeUnit.MILLISECONDS);
    }

    // Makes Debouncers on one scheduler thread (ConfigProvider.taskScheduler()).
    static final class Scheduler {
        private final ScheduledExecutorService executor;

        Scheduler(ScheduledExecutorService executor) {
            this.executor = executor;
        }

        Debouncer debounce(Task task) {
            return new Debouncer(executor, task);
        }
    }
}
