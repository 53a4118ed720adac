/*
 * Reads the "primaryTargets" conditions of a config JSON through ConditionList; it is constructed
 * only through fromJson, and getTargets returns the parsed conditions.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// The primary target conditions of an ExperimentConfig.
class PrimaryTargetSet extends ConditionList {
    private PrimaryTargetSet(JSONObject json, ConfigProvider configProvider) {
        super("primaryTargets", json, configProvider);
    }

    static PrimaryTargetSet fromJson(JSONObject json, ConfigProvider configProvider) {
        return new PrimaryTargetSet(json, configProvider);
    }

    List<Condition> getTargets() {
        return getConditions();
    }
}
