/*
 * Goes through the session's listener collection in its iteration order, reaching the session
 * through the parent ExperimentsPostTask, and calls onChanged on the listeners.
 */
package com.apptimize;

/**
* Notifies each of the session's listeners
*/
class SessionListenersNotifyTask extends Task {
    final ExperimentsPostTask parent;

    SessionListenersNotifyTask(ExperimentsPostTask parent) {
        this.parent = parent;
    }

    @Override
    public void run()
    {
        int dbgBrk = Counters.debugMode;
        for(SessionChangeListener listener : parent.apptimizeSession.sessionListeners) {
            // Nothing is caught here, so a listener that throws keeps the listeners after it from
            // being told.
            listener.onChanged();
            if (dbgBrk != 0) {
                break;
            }
        }
    }
}
