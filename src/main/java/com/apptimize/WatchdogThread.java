/*
 * Only Watchdog's static helpers and shared config are used for dumping and reporting. The thread
 * stops when cancel is seen at one of the loop's checks, or when it is interrupted during a wait
 * or sleep.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;

import java.util.Collections;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// The watchdog's thread: each period it posts a ping to the main thread; when the ping is not answered within
// the period, it reports a thread dump (once per hang) and waits for the main thread to answer.
class WatchdogThread extends Thread {
    private final int periodMs;
    private final Handler mainHandler = new Handler(Looper.getMainLooper());
    /**
     * Volatile, so the flag set by cancel on another thread is seen by the loop.
     */
    private volatile boolean cancelled;

    // The watchdog and the last argument go unused: the thread reports through Watchdog's statics.
    WatchdogThread(Watchdog watchdog, int periodMs, Object unused) {
        this.periodMs = periodMs;
    }

    void cancel() {
        cancelled = true;
    }

    @Override
    public void run() {
        Thread mainThread = Looper.getMainLooper().getThread();
        try {
            while (!cancelled) {
                // A fresh latch each round, so a late answer to an earlier ping cannot count for
                // this one.
                final CountDownLatch answered = new CountDownLatch(1);
                mainHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        answered.countDown();
                    }
                });
                // For example, with periodMs 5000 and a main thread stuck for 12 s, one report
                // goes out at 5 s; a cancel during the wait suppresses it.
                if (!answered.await(periodMs, TimeUnit.MILLISECONDS) && !cancelled) {
                    ThreadDump dump = Watchdog.dumpThreads(Collections.singleton(mainThread.getId()));
                    Watchdog.sharedConfig.getReporter().reportFailure(Watchdog.TAG,
                            Watchdog.threadDescription(mainThread) + " did not answer in " + periodMs + " ms", dump.toString());
                    // Waiting without a timeout keeps a single hang from being reported again
                    // every period.
                    answered.await();
                }
                Thread.sleep(periodMs);
            }
        } catch (InterruptedException e) {
            // cancelled
        }
    }
}
