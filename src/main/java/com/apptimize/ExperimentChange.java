/*
 * Two callbacks: onEnrolled for each new enrollment, onUnenrolled for each dropped one, together
 * with its reason.
 */
package com.apptimize;

// Takes the enroll and unenroll events of a snapshot change (ExperimentSnapshot.reconcile).
interface ExperimentChange {
    void onEnrolled(Enrollment enrollment);

    void onUnenrolled(Enrollment enrollment, Apptimize.UnenrollmentReason reason);
}
