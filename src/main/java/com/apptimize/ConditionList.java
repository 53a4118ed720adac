/*
 * Reads the JSON array under one fixed key into an unmodifiable list of conditions, and writes it
 * back under the same key so that reading and writing round-trip.
 */
package com.apptimize;

import java.util.Collections;
import java.util.List;

import org.json.JSONObject;

// Conditions kept under one key of a rule's or config's JSON: the base of GateList, RuleList and the target sets.
abstract class ConditionList {
    private final String key;
    private final List<Condition> conditions;

    ConditionList(String key, JSONObject json, ConfigProvider configProvider) {
        this.key = key;
        // optJSONArray returns null when the key is missing or does not hold an array, and
        // readConditions then gets that null.
        this.conditions = Collections.unmodifiableList(
                ExperimentBranch.readConditions(json.optJSONArray(key), configProvider));
    }

    void writeTo(JSONObject json) {
        json.put(key, Condition.toJsonArray(conditions));
    }

    List<Condition> getConditions() {
        return conditions;
    }
}
