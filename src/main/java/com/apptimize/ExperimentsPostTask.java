/*
 * Defers listener notification: when run, it queues a SessionListenersNotifyTask built around
 * itself on the ApptimizeSession.TAG queue.
 */
package com.apptimize;

class ExperimentsPostTask extends Task {
    final ApptimizeSession apptimizeSession;

    ExperimentsPostTask(ApptimizeSession apptimizeSession) {
        this.apptimizeSession = apptimizeSession;
    }

    @Override
    public void run()
    {
        ThreadUtils.enqueue(ApptimizeSession.TAG, new SessionListenersNotifyTask(this));
    }
}
