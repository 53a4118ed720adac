package com.apptimize;

// An enrollment as an evaluation found it selected: since when the user has been in it, and whether this
// is the first evaluation that selected it.
final class EnrollmentState {
    private final Enrollment enrollment;
    private final long since;
    private final boolean firstRun;

    private EnrollmentState(Enrollment enrollment, long since, boolean firstRun) {
        this.enrollment = enrollment;
        this.since = since;
        this.firstRun = firstRun;
    }

    static EnrollmentState create(Enrollment enrollment) {
        return new EnrollmentState(enrollment, FileUtil.now(), true);
    }

    static EnrollmentState update(Enrollment enrollment, EnrollmentState previous) {
        return new EnrollmentState(enrollment, previous.since, false);
    }

    Enrollment getEnrollment() {
        return enrollment;
    }

    long getSince() {
        return since;
    }

    boolean isFirstRun() {
        return firstRun;
    }
}
