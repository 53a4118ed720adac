/*
 * Passes an Enrollment through unchanged, with null as the base default, and exposes the base
 * result through getEnrollment.
 */
package com.apptimize;

class IdentityEnrollmentTransform extends AbstractTransform<Enrollment, Enrollment> {

    public IdentityEnrollmentTransform() {
        super(Enrollment.class, null);
    }

    @Override
    protected Enrollment transform(Enrollment enrollment) {
        return enrollment;
    }

    Enrollment getEnrollment() {
        return getResult();
    }
}
