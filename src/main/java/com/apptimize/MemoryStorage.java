/*
 * Implements Storage with an in-process reentrant lock, so one thread may lock again but must
 * unlock as many times.
 */
package com.apptimize;

import java.util.concurrent.locks.ReentrantLock;

// The storage lock before a file is known: it only keeps this process's threads apart.
class MemoryStorage implements Storage {
    private final ReentrantLock lock = new ReentrantLock();

    @Override
    public void lock() {
        lock.lock();
    }

    @Override
    public void unlock() {
        lock.unlock();
    }
}
