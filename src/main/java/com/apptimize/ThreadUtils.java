/*
 * All three run paths wrap the task in GuardedRunnable, which logs any Exception under the given
 * tag and swallows it. So a failing task kills neither the main looper nor a pool thread.
 * runGuarded does the same for a Callable and adds a fallback value, and newThreadPool builds
 * fixed-size daemon pools.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.concurrent.Callable;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.RejectedExecutionHandler;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

// Runs tasks on the main thread, the worker pool or the calling thread, logging what they throw.
public class ThreadUtils {
    private static Handler mainHandler;

    // Posts the task to the main thread, where the app's listeners are called.
    static void enqueue(String tag, Task task) {
        synchronized (ThreadUtils.class) {
            // The handler on the main looper is made on first use; the class lock keeps two
            // threads from making two handlers.
            if (mainHandler == null) {
                mainHandler = new Handler(Looper.getMainLooper());
            }
        }
        mainHandler.post(new GuardedRunnable(tag, task));
    }

    // Runs the task on the worker pool.
    static void execute(String tag, Task task) {
        ThreadPools.workerPool.execute(new GuardedRunnable(tag, task));
    }

    // Runs the task now, on this thread.
    static void runWithTag(String tag, Task task) {
        new GuardedRunnable(tag, task).run();
    }

    /**
     * Returns the call's result. On an Exception it logs it and then either returns fallback or,
     * with rethrow, throws it wrapped in a RuntimeException. Errors pass through untouched.
     */
    static Object runGuarded(String tag, Object fallback, Callable<?> call, boolean rethrow) {
        try {
            return call.call();
        } catch (Exception e) {
            Logger.error(tag, e.toString(), e);
            if (rethrow) {
                throw new RuntimeException(e);
            }
            return fallback;
        }
    }

    static ThreadPoolExecutor newThreadPool(final String name, ThreadFactory factory, RejectedExecutionHandler handler) {
        if (factory == null) {
            // Without a factory, threads are daemons named after the pool with a running number,
            // e.g. name-1, name-2.
            final AtomicInteger count = new AtomicInteger();
            factory = new ThreadFactory() {
                @Override
                public Thread newThread(Runnable r) {
                    Thread thread = new Thread(r, name + "-" + count.incrementAndGet());
                    thread.setDaemon(true);
                    return thread;
                }
            };
        }
        // Four core and four maximum threads with an unbounded queue: extra tasks wait in the
        // queue and the pool never grows past four. The rejection handler therefore only sees
        // tasks after shutdown. Idle threads, core ones included, end after 30 seconds, so an
        // unused pool holds no threads.
        ThreadPoolExecutor pool = new ThreadPoolExecutor(4, 4, 30, TimeUnit.SECONDS,
                new LinkedBlockingQueue<Runnable>(), factory, handler);
        pool.allowCoreThreadTimeOut(true);
        return pool;
    }

    private static class GuardedRunnable implements Runnable {
        private final String tag;
        private final Runnable task;

        GuardedRunnable(String tag, Runnable task) {
            this.tag = tag;
            this.task = task;
        }

        @Override
        public void run() {
            // Only Exception is caught; an Error still reaches the thread.
            try {
                task.run();
            } catch (Exception e) { // at run time Android's JSONException is a checked one
                Logger.error(tag, e.toString(), e);
            }
        }
    }
}
