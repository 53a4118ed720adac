/*
 * Runs as a task that holds an experiment-run listener, a test-run listener, the variant id and
 * the first-run flag, and passes them with the session to ApptimizeSession.notifyExperimentRun.
 * The call runs under this task's own monitor, so it excludes only other code that locks the same
 * task, and the variant id is a boxed Long that is passed on unchanged.
 */
package com.apptimize;

class RunListenersTask extends Task {
    final Apptimize.OnExperimentRunListener experimentListener;
    final Apptimize.OnTestRunListener testListener;
    final boolean firstRun;
    final Long variantId;
    final ApptimizeSession session;

    RunListenersTask(
        ApptimizeSession session,
        Apptimize.OnExperimentRunListener experimentRunListener,
        Apptimize.OnTestRunListener testRunListener,
        Long variantId,
        boolean firstRun
    ) {
        this.session = session;
        this.experimentListener = experimentRunListener;
        this.testListener = testRunListener;
        this.variantId = variantId;
        this.firstRun = firstRun;
    }

    @Override
    public void run() {
        synchronized (this) {
            ApptimizeSession.notifyExperimentRun(this.session, this.experimentListener, this.testListener, this.variantId, this.firstRun);
        }
    }
}
