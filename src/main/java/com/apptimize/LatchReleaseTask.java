/*
 * Runs as a task that counts down the latch while holding the sender's buffer lock, so the
 * countdown cannot interleave with any other code synchronized on that lock.
 */
package com.apptimize;

import java.util.concurrent.CountDownLatch;

class LatchReleaseTask extends Task {
    final CountDownLatch latch;
    final DefaultSenderBackend sender;

    LatchReleaseTask(DefaultSenderBackend sender, CountDownLatch countDownLatch) {
        this.sender = sender;
        this.latch = countDownLatch;
    }

    @Override
    public void run() {
        synchronized (DefaultSenderBackend.bufferLock(this.sender)) {
            this.latch.countDown();
        }
    }
}
