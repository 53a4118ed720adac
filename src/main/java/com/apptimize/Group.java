/*
 * Immutable holder of two condition lists and one EventItem, read from and written to JSON under
 * the keys "any", "all" and "value". The getters return the stored lists as they are.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// A visual change of the metadata outside experiments: it applies when any of its "any" conditions
// matches, or when all of its "all" conditions and the metadata's own conditions match.
final class Group {
    private static final String ANY = "any";
    private static final String ALL = "all";
    private static final String VALUE = "value";
    private final List<Condition> anyConditions;
    private final List<Condition> allConditions;
    private final EventItem value;

    Group(List<Condition> anyConditions, List<Condition> allConditions, EventItem value) {
        this.anyConditions = anyConditions;
        this.allConditions = allConditions;
        this.value = value;
    }

    static Group fromJson(JSONObject json, ConfigProvider configProvider) {
        // Missing "any" or "all" arrays reach readConditions as null through optJSONArray. "value"
        // is required, and getJSONObject throws if it is absent. The value object is wrapped in a
        // one-element array because EventItem.fromJson reads an array, and get(0) takes its only
        // item.
        return new Group(ExperimentBranch.readConditions(json.optJSONArray(ANY), configProvider),
                ExperimentBranch.readConditions(json.optJSONArray(ALL), configProvider),
                EventItem.fromJson(new JSONArray().put(json.getJSONObject(VALUE))).get(0));
    }

    List<Condition> getAnyConditions() {
        return anyConditions;
    }

    List<Condition> getAllConditions() {
        return allConditions;
    }

    EventItem getValue() {
        return value;
    }

    JSONObject toJson() {
        // The value is written through its own toJson, in the single-object form that fromJson
        // wraps again on reading.
        return new JSONObject().put(ANY, Condition.toJsonArray(anyConditions)).put(ALL, Condition.toJsonArray(allConditions))
                .put(VALUE, value.toJson());
    }
}
