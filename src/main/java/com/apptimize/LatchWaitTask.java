package com.apptimize;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

// Waits up to a second for the latch, then clears it if it is still pending
class LatchWaitTask extends Task {
    LatchWaitTask(EventLogWorker worker, CountDownLatch latch) {
        this.outer = worker;
        this.latch = latch;
    }

    @Override
    public void run() {

        try {
            EventLogWorker.ensureReady(outer);
            latch.await(1, TimeUnit.SECONDS);
            EventLogWorker.getPendingLatch(outer).compareAndSet(latch, null);
        }
        catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    final CountDownLatch latch;
    final EventLogWorker outer;
}
