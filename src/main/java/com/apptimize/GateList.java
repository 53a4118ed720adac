/*
 * Reads its conditions from the "gates" key of the JSON through ConditionList. fromJson is the
 * only way to build one, since the constructor is private.
 */
package com.apptimize;

import org.json.JSONObject;

// The gate conditions of a TargetingRule.
class GateList extends ConditionList {
    private GateList(JSONObject json, ConfigProvider configProvider) {
        super("gates", json, configProvider);
    }

    static GateList fromJson(JSONObject json, ConfigProvider configProvider) {
        return new GateList(json, configProvider);
    }
}
