/*
 * Runs as a task that traces under traceLabel and then calls the listener's onEnrolledInTest with
 * the stored ApptimizeTestInfo, on whichever thread runs the task.
 */
package com.apptimize;

class EnrolledNotifyTask extends Task {
    private static final String traceLabel = "";
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeSession session;
    final ApptimizeTestInfo testInfo;

    EnrolledNotifyTask(ApptimizeSession apptimizeSession, Apptimize.OnTestEnrollmentChangedListener onTestEnrollmentChangedListener, ApptimizeTestInfo apptimizeTestInfo) {
        this.session = apptimizeSession;
        this.listener = onTestEnrollmentChangedListener;
        this.testInfo = apptimizeTestInfo;
    }

    @Override
    public void run() {
        Tracing.trace(traceLabel);
        this.listener.onEnrolledInTest(this.testInfo);
    }
}
