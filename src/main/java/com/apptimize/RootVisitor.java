package com.apptimize;

// The first visitor of the enrollment walk: it lets the walk into selected enrollments and into subtrees
// that the context does not exclude (any subtree while variant ids are forced), never into variable groups
// (those are FilterBuilder's); the nodes it lets through also go to next, when given.
class RootVisitor extends EvaluableVisitorAdapter {
    private final EventFilter next;
    private ContextVisitor contextVisitor;
    private EnrollmentIdSetMatcher matcher;
    private NodeVisitor nodeVisitor;

    RootVisitor(EventFilter next) {
        this.next = next;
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
        final boolean open;
        if (node instanceof Enrollment) {
            open = nodeVisitor.getValue();
        } else if (node instanceof VariableGroup) {
            open = false;
        } else {
            open = matcher.hasIds() || !contextVisitor.isExcluding();
        }
        return open && (next == null || node.accept(next));
    }
}
