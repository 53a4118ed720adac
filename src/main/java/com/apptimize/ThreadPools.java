package com.apptimize;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadPoolExecutor;

public class ThreadPools {
    public static final String className = ThreadPools.class.getSimpleName();

    // Shared worker pool.
    public static final ThreadPoolExecutor workerPool =
            ThreadUtils.newThreadPool(className, null, new WorkerPoolHandler());

    // Single-threaded executors: tasks on each run one after another.
    public static final ScheduledExecutorService scheduler =
            Executors.newSingleThreadScheduledExecutor();

    public static final ExecutorService singleThread = Executors.newSingleThreadExecutor();

    // The executor of state changes and their notifications, in order.
    public static final ExecutorService BACKGROUND = singleThread;
}
