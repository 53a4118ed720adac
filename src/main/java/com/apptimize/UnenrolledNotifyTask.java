/*
 * Runs as a task that traces under traceLabel and then calls the listener's onUnenrolledInTest
 * with the stored test info and unenrollment reason, on whichever thread runs the task.
 */
package com.apptimize;

class UnenrolledNotifyTask extends Task {
    private static final String traceLabel = "";
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final ApptimizeSession session;
    final ApptimizeTestInfo testInfo;
    final Apptimize.UnenrollmentReason reason;

    UnenrolledNotifyTask(ApptimizeSession session, Apptimize.OnTestEnrollmentChangedListener listener, ApptimizeTestInfo testInfo, Apptimize.UnenrollmentReason reason) {
        this.session = session;
        this.listener = listener;
        this.testInfo = testInfo;
        this.reason = reason;
    }
    @Override
    public void run() {
        Tracing.trace(traceLabel);
        this.listener.onUnenrolledInTest(this.testInfo, this.reason);
    }
}
