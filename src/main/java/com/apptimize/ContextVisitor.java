/*
 * Walks a config tree carrying one flag, whether the current node is excluded, and tests each
 * Evaluable node with its matching accepts method. Branches, variables and styles have no
 * conditions of their own and always pass.
 */
package com.apptimize;

import java.util.List;

// Whether the user's context excludes the current node of a walk: a node is excluded when its own
// targeting conditions do not match the EvaluationContext, or when an enclosing node is excluded.
class ContextVisitor extends AbstractTransform<Evaluable, Boolean> implements EventFilter {
    private final EvaluationContext context;

    ContextVisitor(EvaluationContext context) {
        super(Evaluable.class, false);
        this.context = context;
    }

    boolean isExcluding() {
        return getResult();
    }

    @Override
    protected Boolean transform(Evaluable node) {
        // Once the result is true it stays true, and the node's own conditions are then not
        // tested. Example: a group passes but its enrollment's conditions fail, so the enrollment
        // is excluded, and so are the nodes inside it.
        return getResult() || !node.accept(this);
    }

    private boolean matches(List<Condition> conditions) {
        return StateManager.allMatch(conditions, context);
    }

    @Override
    public boolean accepts(ExperimentBranch branch) {
        return true;
    }

    @Override
    public boolean accepts(VariableGroup group) {
        return matches(group.getConditions());
    }

    @Override
    public boolean accepts(ExperimentConfig config) {
        // && stops at failing primary targets, so the secondary targets are then not tested.
        return matches(config.getPrimaryTargets()) && matches(config.getSecondaryTargets());
    }

    @Override
    public boolean accepts(Expression expression) {
        return matches(expression.getConditions());
    }

    @Override
    public boolean accepts(Enrollment enrollment) {
        return matches(enrollment.getConditions());
    }

    @Override
    public boolean accepts(TreeVariable variable) {
        return true;
    }

    @Override
    public boolean accepts(StyleOverride style) {
        return true;
    }

    @Override
    public boolean accepts(TargetingRule rule) {
        return matches(rule.getGates()) && matches(rule.getRules());
    }
}
