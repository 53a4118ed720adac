/*
 * Parses a TargetingRule's conditions from the "rules" entry of its JSON through ConditionList;
 * instances are made only through fromJson.
 */
package com.apptimize;

import org.json.JSONObject;

// The rule conditions of a TargetingRule.
class RuleList extends ConditionList {
    private RuleList(JSONObject json, ConfigProvider configProvider) {
        super("rules", json, configProvider);
    }

    static RuleList fromJson(JSONObject json, ConfigProvider configProvider) {
        return new RuleList(json, configProvider);
    }
}
