/*
 * Immutable snapshot of one enrollment as the app's listeners see it. The factory copies the test
 * and variant names and ids out of an Enrollment, together with a user id the caller supplies.
 */
package com.apptimize;

// What the app's listeners are told of a test (an experiment) and the variant this user is in.
public class ApptimizeTestInfo {
    private final String testName;
    private final long testId;
    private final String enrolledVariantName;
    private final long enrolledVariantId;
    private final String userId;

    ApptimizeTestInfo(String testName, long testId, String enrolledVariantName, long enrolledVariantId, String userId) {
        this.testName = testName;
        this.testId = testId;
        this.enrolledVariantName = enrolledVariantName;
        this.enrolledVariantId = enrolledVariantId;
        this.userId = userId;
    }

    // The info of the enrollment's test for this user.
    static ApptimizeTestInfo of(Enrollment enrollment, String userId) {
        // The user id comes from the caller, not the enrollment; the session passes its targeting
        // id, which is the customer id when one is set.
        return new ApptimizeTestInfo(enrollment.getExperimentName(), enrollment.getExperimentId(),
                enrollment.getVariantName(), enrollment.getVariantId(), userId);
    }

    public String getTestName() {
        return testName;
    }

    public long getTestId() {
        return testId;
    }

    public String getEnrolledVariantName() {
        return enrolledVariantName;
    }

    public long getEnrolledVariantId() {
        return enrolledVariantId;
    }

    public String getUserId() {
        return userId;
    }

    @Override
    public String toString() {
        // For example, test "Checkout" 12 in variant "B" 34 prints "Checkout (12): B (34)".
        return testName + " (" + testId + "): " + enrolledVariantName + " (" + enrolledVariantId + ")";
    }
}
