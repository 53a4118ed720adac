/*
 * A nonzero trackingFlag turns on StartupStepsTask's run counting; both static fields are shared
 * by every task.
 */
package com.apptimize;

// A unit of work that the library runs on a thread, an executor or a dispatcher.
public abstract class Task implements Runnable {
    static int trackingFlag;
    static int mode;

    @Override
    public abstract void run();
}
