/*
 * A two-step hand-off: the thread that runs this task only enqueues a ResultsDispatchTask under
 * the session's tag, and that task later reads the session and update fields on the main thread,
 * so both are set once at construction and never changed.
 */
package com.apptimize;

// Run when StateManager hands the session an evaluation's results: posts their dispatch to the
// session's results listeners on the main thread.
class ResultsChangedTask extends Task {
    final ApptimizeSession session;
    final Update update;

    ResultsChangedTask(ApptimizeSession session, Update update) {
        this.session = session;
        this.update = update;
    }

    @Override
    public void run() {
        ThreadUtils.enqueue(ApptimizeSession.TAG, new ResultsDispatchTask(this));
    }
}
