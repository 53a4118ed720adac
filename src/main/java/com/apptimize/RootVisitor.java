/*
 * Decides, node by node, whether the enrollment walk goes deeper. Its three collaborators are set
 * after construction and must all be set before the first visit, because visitEvaluable
 * dereferences them.
 */
package com.apptimize;

// The first visitor of the enrollment walk: it lets the walk into selected enrollments and into subtrees
// that the context does not exclude (any subtree while variant ids are forced), never into variable groups
// (those are OutsideExperimentsCollector's).
class RootVisitor extends EvaluableVisitorAdapter {
    private ContextVisitor contextVisitor;
    private EnrollmentIdSetMatcher matcher;
    private NodeVisitor nodeVisitor;

    // The walk chains the other visitors after this one (ChainVisitor): the caller gives no next visitor.
    RootVisitor(EventFilter next) {
    }

    void setContextVisitor(ContextVisitor contextVisitor) {
        this.contextVisitor = contextVisitor;
    }

    void setMatcher(EnrollmentIdSetMatcher matcher) {
        this.matcher = matcher;
    }

    void setNodeVisitor(NodeVisitor nodeVisitor) {
        this.nodeVisitor = nodeVisitor;
    }

    @Override
    public boolean visitEvaluable(Evaluable node) {
        if (node instanceof Enrollment) {
            // An enrollment is entered exactly when the node visitor's current value is true.
            return nodeVisitor.getValue();
        } else if (node instanceof VariableGroup) {
            return false;
        }
        // Forced ids override exclusion: when the matcher has ids, the subtree is entered even if
        // the context excludes it; without ids it is entered only when the context does not
        // exclude it.
        return matcher.hasIds() || !contextVisitor.isExcluding();
    }
}
