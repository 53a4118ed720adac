/*
 * Tree node that pairs a condition list with child nodes. Reading and writing go through
 * ExperimentBranch's shared helpers, and accept hands the node to an EventFilter visitor.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// A conditional part of the experiment tree: its children count only for users its conditions match.
class Expression implements Evaluable {
    static final String KIND_EXPRESSION = "expression";
    private final List<Condition> conditions;
    private final List<Evaluable> children;

    Expression(List<Condition> conditions, List<Evaluable> children) {
        this.conditions = conditions;
        this.children = children;
    }

    /**
     * Conditions and children are both read from the same JSON object, by
     * ExperimentBranch.readConditions and readNodes.
     */
    static Expression fromJson(JSONObject json, ConfigProvider configProvider) {
        return new Expression(ExperimentBranch.readConditions(json, configProvider),
                ExperimentBranch.readNodes(json, configProvider));
    }

    List<Condition> getConditions() {
        return conditions;
    }

    @Override
    public boolean accept(EventFilter filter) {
        return filter.accepts(this);
    }

    @Override
    public List<Evaluable> getChildren() {
        return children;
    }

    @Override
    public JSONObject toJson() {
        // Writes the kind "expression" under TreeVariable.KIND first; writeTree then adds the
        // conditions and the children.
        return ExperimentBranch.writeTree(new JSONObject().put(TreeVariable.KIND, KIND_EXPRESSION), conditions, children);
    }
}
