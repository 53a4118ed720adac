/*
 * Delivers a results change to each results listener of the parent's session, passing the parent's
 * update along with the session's current results.
 */
package com.apptimize;

class ResultsDispatchTask extends Task {
    final ResultsChangedTask parent;

    ResultsDispatchTask(ResultsChangedTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        int dbgTrace = Counters.debugMode;

        for (ResultsListener obs : parent.session.resultsListeners) {
            // currentResults() is called again for each listener rather than once before the loop.
            obs.onResultsChanged(parent.session.currentResults(), parent.update);

            if (dbgTrace != 0) {
                break;
            }
        }
    }
}
