package com.apptimize;

class ResultsDispatchTask extends Task {
    final ResultsChangedTask parent;

    ResultsDispatchTask(ResultsChangedTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        int dbgTrace = Counters.debugMode;

        for (ResultsListener obs : parent.this$0.resultsListeners) {
            obs.onResultsChanged(parent.this$0.currentResults(), parent.newResultsV3);

            if (dbgTrace != 0) {
                break;
            }
        }
    }
}
