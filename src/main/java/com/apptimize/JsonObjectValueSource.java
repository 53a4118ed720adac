/*
 * A ValueSource that wraps a JSON object and returns that same instance from toJson.
 */
package com.apptimize;

import org.json.JSONObject;

class JsonObjectValueSource extends ValueSource {
    private JSONObject json;

    JsonObjectValueSource(JSONObject json) {
        this.json = json;
    }

    @Override // com.apptimize.ValueSource
    public JSONObject toJson() {
        return this.json;
    }
}
