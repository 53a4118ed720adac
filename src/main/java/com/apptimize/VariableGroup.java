/*
 * fromJson reads a group from the config, and toJson writes it back in the same fields plus kind
 * "variableGroup". A tree walk reaches the group's variables and rules as its children. Conditions
 * are read and written through ExperimentBranch's shared helpers.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Variables (and targeting rules) set outside experiments for every user the group's conditions match,
// e.g. the winner of an ended experiment, whose key is then the experiment's group key.
class VariableGroup implements Evaluable {
    static final String KIND_VARIABLE_GROUP = "variableGroup";
    private static final String ID = "id";
    private static final String KEY = "key";
    private static final String VARIABLES = "variables";
    private static final String RULES = "rules";

    private final long id;
    private final String key;
    private final List<Condition> conditions;
    private final List<GroupVariable> variables;
    private final List<TargetingRule> rules;

    VariableGroup(long id, String key, List<Condition> conditions, List<GroupVariable> variables, List<TargetingRule> rules) {
        this.id = id;
        this.key = key;
        this.conditions = conditions;
        this.variables = variables;
        this.rules = rules;
    }

    /**
     * The variables and rules arrays are optional, and a missing one gives an empty list; id and
     * key are required, since getLong and getString throw when they are absent.
     */
    static VariableGroup fromJson(JSONObject json, ConfigProvider configProvider) {
        final List<GroupVariable> variables = new ArrayList<>();
        final JSONArray jsonVariables = json.optJSONArray(VARIABLES);
        for (int i = 0; jsonVariables != null && i < jsonVariables.length(); i++) {
            final JSONObject variable = jsonVariables.getJSONObject(i);
            // Each variable needs a name; a missing value stays null through opt.
            variables.add(new GroupVariable(variable.getString(Variant.NAME), variable.opt(Variant.VALUE)));
        }
        final List<TargetingRule> rules = new ArrayList<>();
        final JSONArray jsonRules = json.optJSONArray(RULES);
        for (int i = 0; jsonRules != null && i < jsonRules.length(); i++) {
            // Rules are parsed with the same config provider as the group's conditions.
            rules.add(TargetingRule.fromJson(jsonRules.getJSONObject(i), configProvider));
        }
        return new VariableGroup(json.getLong(ID), json.getString(KEY), ExperimentBranch.readConditions(json, configProvider),
                variables, rules);
    }

    long getId() {
        return id;
    }

    String getKey() {
        return key;
    }

    List<Condition> getConditions() {
        return conditions;
    }

    /**
     * Returns the list given to the constructor, not a copy.
     */
    List<GroupVariable> getVariables() {
        return variables;
    }

    @Override
    public boolean accept(EventFilter filter) {
        return filter.accepts(this);
    }

    @Override
    public List<Evaluable> getChildren() {
        // A new list on each call, variables first and then rules; e.g. two variables and one rule
        // give [v1, v2, r1].
        final List<Evaluable> children = new ArrayList<Evaluable>(variables);
        children.addAll(rules);
        return children;
    }

    @Override
    public JSONObject toJson() {
        final JSONArray jsonVariables = new JSONArray();
        for (GroupVariable variable : variables) {
            jsonVariables.put(variable.toJson());
        }
        final JSONArray jsonRules = new JSONArray();
        for (TargetingRule rule : rules) {
            jsonRules.put(rule.toJson());
        }
        // Empty lists are still written, as empty arrays, which fromJson reads back as empty
        // lists.
        final JSONObject json = new JSONObject().put(TreeVariable.KIND, KIND_VARIABLE_GROUP).put(ID, id).put(KEY, key)
                .put(VARIABLES, jsonVariables).put(RULES, jsonRules);
        return ExperimentBranch.writeTree(json, conditions, null);
    }
}
