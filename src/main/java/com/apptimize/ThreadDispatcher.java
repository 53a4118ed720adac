/*
 * Both paths go through ThreadUtils, so a task's exception is logged rather than thrown.
 * runAndWait wraps the task in a TaskRequest held by a PendingEntry. The entry's monitor and done
 * flag carry the hand-off between the main thread and the waiting caller.
 */
package com.apptimize;

import android.os.Looper;

// Runs tasks on the main thread: post queues one there; runAndWait runs one there and returns once it has run.
class ThreadDispatcher {
    static final String TAG = ThreadDispatcher.class.getSimpleName();
    private static final ThreadDispatcher dispatcher = new ThreadDispatcher();

    static void post(Task task) {
        ThreadUtils.enqueue(TAG, task);
    }

    static void runAndWait(Task task) {
        final PendingEntry entry = new PendingEntry(dispatcher, new TaskRequest(task));
        // On the main thread the task runs inline, because posting and then waiting would block
        // the very thread that has to run it.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            ThreadUtils.runWithTag(TAG, entry.request);
            return;
        }
        post(new Task() {
            @Override
            public void run() {
                // The finally block sets done even if the task throws, so the caller is always
                // woken.
                try {
                    entry.request.run();
                } finally {
                    synchronized (entry) {
                        entry.done = true;
                        entry.notifyAll();
                    }
                }
            }
        });
        // Interrupts do not cut the wait short: the flag is remembered and restored once the task
        // has finished. The loop also covers spurious wake-ups.
        boolean interrupted = false;
        synchronized (entry) {
            while (!entry.done) {
                try {
                    entry.wait();
                } catch (InterruptedException e) {
                    interrupted = true;
                }
            }
        }
        if (interrupted) {
            Thread.currentThread().interrupt();
        }
    }
}
