package com.apptimize;

// Run when StateManager hands the session an evaluation's results: posts their dispatch to the
// session's results listeners on the main thread.
class ResultsChangedTask extends Task {
    final ApptimizeSession this$0;
    final Update newResultsV3;

    ResultsChangedTask(ApptimizeSession session, Update update) {
        this$0 = session;
        newResultsV3 = update;
    }

    @Override
    public void run() {
        ThreadUtils.enqueue(ApptimizeSession.TAG, new ResultsDispatchTask(this));
    }
}
