/*
 * Pairs an Enrollment with a first-run flag. create marks the first evaluation that selected the
 * enrollment, and update marks every later one.
 */
package com.apptimize;

// An enrollment as an evaluation found it selected, and whether this is the first evaluation that selected it.
final class EnrollmentState {
    private final Enrollment enrollment;
    private final boolean firstRun;

    private EnrollmentState(Enrollment enrollment, boolean firstRun) {
        this.enrollment = enrollment;
        this.firstRun = firstRun;
    }

    static EnrollmentState create(Enrollment enrollment) {
        return new EnrollmentState(enrollment, true);
    }

    static EnrollmentState update(Enrollment enrollment, EnrollmentState previous) {
        // A state made here always reports isFirstRun false.
        return new EnrollmentState(enrollment, false);
    }

    Enrollment getEnrollment() {
        return enrollment;
    }

    boolean isFirstRun() {
        return firstRun;
    }
}
