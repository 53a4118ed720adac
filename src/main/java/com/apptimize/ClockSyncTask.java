package com.apptimize;

/**
* Stores the clock's current elapsed time on the owner, then runs the wrapped task
*/
class ClockSyncTask extends Task {
    final TaskClock owner;
    final SyncedClock apptimizeClock;
    final Task runnable;

    ClockSyncTask(TaskClock clock, SyncedClock apptimizeClock, Task runnable) {
        this.owner = clock;
        this.apptimizeClock = apptimizeClock;
        this.runnable = runnable;
    }

    @Override
    public void run() {
        synchronized (owner) {
            owner.elapsedBase = apptimizeClock.tickElapsed();
        }
        runnable.run();
    }
}
