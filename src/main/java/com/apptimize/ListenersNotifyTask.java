/*
 * Hands the stored listener list to the session's notifyListeners when run. The lock is on this
 * task object, so it only keeps concurrent runs of the same instance apart.
 */
package com.apptimize;

import java.util.List;

class ListenersNotifyTask extends Task {
    final ApptimizeSession apptimizeSession;
    final List<Apptimize.OnExperimentsProcessedListener> onExperimentsProcessedListenersCopy;

    ListenersNotifyTask(ApptimizeSession apptimizeSession, List<Apptimize.OnExperimentsProcessedListener> list) {
        this.apptimizeSession = apptimizeSession;
        this.onExperimentsProcessedListenersCopy = list;
    }

    @Override
    public void run()
    {
        synchronized(this) {
            apptimizeSession.notifyListeners(onExperimentsProcessedListenersCopy);
        }
    }
}
