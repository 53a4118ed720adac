/*
 * Calls the experiment-run listener with the experiment name, the variant name and the first-run
 * flag. The listener, the enrollment and the flag are set at construction. The two names are read
 * from the enrollment when the task runs.
 */
package com.apptimize;

// Notifies the experiment run listener
class ExperimentRunNotifyTask extends Task {
    ExperimentRunNotifyTask(ApptimizeSession session, Apptimize.OnExperimentRunListener onExperimentRunListener, Enrollment enrollment, boolean firstExperimentRun) {
        this.outer = session;
        this.listener = onExperimentRunListener;
        this.variant = enrollment;
        this.firstRun = firstExperimentRun;
    }

    @Override
    public void run() {
        this.listener.onExperimentRun(this.variant.getExperimentName(), this.variant.getVariantName(), this.firstRun);
    }

    final ApptimizeSession outer;

    final Apptimize.OnExperimentRunListener listener;
    final Enrollment variant;
    final boolean firstRun;
}
