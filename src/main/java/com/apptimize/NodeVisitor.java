/*
 * Reads the results of sibling visitors wired in through setters: the matcher's forced ids, the
 * context visitor's exclusion and the item visitor's bucket. All three must be set before
 * transform runs.
 */
package com.apptimize;

// Whether the current enrollment of the walk is selected for this user: with forced variant ids, the
// forced ones; else those whose targeting matches and whose bucket range holds the user's bucket.
class NodeVisitor extends AbstractTransform<Enrollment, Boolean> {
    private ItemVisitor itemVisitor;
    private ContextVisitor contextVisitor;
    private EnrollmentIdSetMatcher matcher;

    NodeVisitor() {
        super(Enrollment.class, false);
    }

    void setItemVisitor(ItemVisitor itemVisitor) {
        this.itemVisitor = itemVisitor;
    }

    void setContextVisitor(ContextVisitor contextVisitor) {
        this.contextVisitor = contextVisitor;
    }

    void setMatcher(EnrollmentIdSetMatcher matcher) {
        this.matcher = matcher;
    }

    boolean getValue() {
        return getResult();
    }

    @Override
    protected Boolean transform(Enrollment enrollment) {
        // Forced ids take precedence, so targeting and the bucket are not consulted at all when
        // any ids are present.
        if (matcher.hasIds()) {
            return matcher.getValue();
        }
        // The item visitor's result is null when the enrollment has no config, and covers receives
        // it unchanged; an exclusion makes the result false whatever the bucket.
        return !contextVisitor.isExcluding() && enrollment.covers(itemVisitor.getResult());
    }
}
