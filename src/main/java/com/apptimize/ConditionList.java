package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// Conditions kept under one key of a rule's or config's JSON: the base of GateList, RuleList and the target sets.
abstract class ConditionList {
    private final String key;
    private final List<Condition> conditions;

    ConditionList(String key, JSONObject json, ConfigProvider configProvider) {
        this.key = key;
        List<Condition> parsed = new ArrayList<Condition>();
        JSONArray array = json.optJSONArray(key);
        for (int i = 0; array != null && i < array.length(); i++) {
            parsed.add(Condition.fromJson(array.getJSONObject(i), configProvider));
        }
        this.conditions = Collections.unmodifiableList(parsed);
    }

    void writeTo(JSONObject json) {
        json.put(key, Condition.toJsonArray(conditions));
    }

    List<Condition> getConditions() {
        return conditions;
    }
}
