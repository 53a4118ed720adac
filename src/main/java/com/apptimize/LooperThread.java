/*
 * A thread that prepares and runs its own Looper. Other threads block in getLooper until that
 * looper exists.
 */
package com.apptimize;

import android.os.Looper;

import java.util.concurrent.CountDownLatch;

class LooperThread extends Thread {
    private Looper looper;
    final LooperHost owner;
    private CountDownLatch latch;

    LooperThread(LooperHost owner) {
        super();
        this.latch = new CountDownLatch(1);
        this.owner = owner;
    }

    // blocks until the thread has prepared its looper
    public Looper getLooper() {
        try {
            this.latch.await();
        } catch (InterruptedException e) {
            return null;
        }

        return this.looper;
    }

    @Override
    public void run() {
        Looper.prepare();
        this.looper = Looper.myLooper();
        // The latch is released only after the looper field is set, so getLooper returns null only
        // when its wait is interrupted.
        this.latch.countDown();
        Looper.loop();
    }
}
