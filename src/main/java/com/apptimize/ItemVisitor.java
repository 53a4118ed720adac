/*
 * Reads the user's bucket for an enrollment during the walk, and NodeVisitor then tests that
 * bucket against the enrollment's range.
 */
package com.apptimize;

// The user's bucket (30 bits) in the experiment of the walk's current enrollment: its experiment's hash config
// (the ExperimentConfig among the enrollment's children, which the walk visits next) computes it from the walk's
// ids, the stable id of the device (hex) and the id the app gives its user, if any (GroupVisitor). Without a
// config, or where computeBucket gives none, the user has no bucket.
class ItemVisitor extends AbstractTransform<Enrollment, Integer> {
    /**
     * Must be set before the walk reaches an enrollment, because transform reads its uniqueId and
     * userId directly.
     */
    private GroupVisitor groupVisitor;

    ItemVisitor() {
        super(Enrollment.class, null);
    }

    void setGroupVisitor(GroupVisitor groupVisitor) {
        this.groupVisitor = groupVisitor;
    }

    @Override
    protected Integer transform(Enrollment enrollment) {
        // Only the first ExperimentConfig child counts; any later config child is never reached
        // because the loop returns.
        for (Evaluable child : enrollment.getChildren()) {
            if (child instanceof ExperimentConfig) {
                return ((ExperimentConfig) child).computeBucket(groupVisitor.uniqueId, groupVisitor.userId);
            }
        }
        return null;
    }
}
