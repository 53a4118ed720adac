/*
 * Each thread lazily gets its own counter starting at zero, and enter and exit must be paired, or
 * that thread's depth drifts.
 */
package com.apptimize;

// Counts, per thread, how deep the current thread is in hooked-call dispatch.
class ReentryCounter {
    private final ThreadLocal<int[]> depth = new ThreadLocal<int[]>() {
        @Override
        protected int[] initialValue() {
            // A one-slot array lets ++ and -- change the count in place, without boxing or calling
            // set on the ThreadLocal.
            return new int[1];
        }
    };

    void enter() {
        depth.get()[0]++;
    }

    void exit() {
        depth.get()[0]--;
    }

    int depth() {
        return depth.get()[0];
    }
}
