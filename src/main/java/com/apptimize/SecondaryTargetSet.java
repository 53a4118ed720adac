/*
 * Reads an ExperimentConfig's secondary targets from its "secondaryTargets" JSON entry through
 * ConditionList; getTargets returns that list's conditions under another name.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// The secondary target conditions of an ExperimentConfig.
class SecondaryTargetSet extends ConditionList {
    private SecondaryTargetSet(JSONObject json, ConfigProvider configProvider) {
        super("secondaryTargets", json, configProvider);
    }

    static SecondaryTargetSet fromJson(JSONObject json, ConfigProvider configProvider) {
        return new SecondaryTargetSet(json, configProvider);
    }

    List<Condition> getTargets() {
        return getConditions();
    }
}
