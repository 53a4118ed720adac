/*
 * Runs as a task that passes its session, listener and Enrollment to
 * ApptimizeSession.notifyEnrolled, holding this task's own monitor during the call, so it excludes
 * only other code that locks the same task.
 */
package com.apptimize;

class EnrollmentListenerTask extends Task {
    final Enrollment variant;
    final ApptimizeSession session;
    final Apptimize.OnTestEnrollmentChangedListener listener;

    EnrollmentListenerTask(ApptimizeSession session, Apptimize.OnTestEnrollmentChangedListener listener, Enrollment variant) {
        this.session = session;
        this.listener = listener;
        this.variant = variant;
    }

    @Override
    public void run() {
        synchronized (this) {
            ApptimizeSession.notifyEnrolled(this.session, this.listener, this.variant);
        }
    }
}
