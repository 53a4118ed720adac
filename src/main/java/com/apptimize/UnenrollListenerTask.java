/*
 * Runs as a task that passes its session, listener, Enrollment and UnenrollmentReason to
 * ApptimizeSession.notifyUnenrolled, holding only this task's monitor during the call, so it does
 * not serialize with other tasks.
 */
package com.apptimize;

class UnenrollListenerTask extends Task {
    final Enrollment variant;
    final ApptimizeSession session;
    final Apptimize.OnTestEnrollmentChangedListener listener;
    final Apptimize.UnenrollmentReason reason;

    UnenrollListenerTask(ApptimizeSession session, Apptimize.OnTestEnrollmentChangedListener listener, Enrollment variant, Apptimize.UnenrollmentReason reason) {
        this.session = session;
        this.listener = listener;
        this.variant = variant;
        this.reason = reason;
    }

    @Override
    public void run() {
        synchronized (this) {
            ApptimizeSession.notifyUnenrolled(this.session, this.listener, this.variant, this.reason);
        }
    }
}
