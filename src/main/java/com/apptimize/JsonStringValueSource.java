/*
 * Carries one key string and serializes it as a two-entry JSON object whose field names come from
 * the inherited typeNames table.
 */
package com.apptimize;

import org.json.JSONObject;

// A hash condition given by a string key, which ExperimentConfig.computeBucket hashes as a seed.
class JsonStringValueSource extends ValueSource {
    private final String key;

    JsonStringValueSource(String key) {
        this.key = key;
    }

    String getKey() {
        return key;
    }

    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(typeNames[3], typeNames[2]);
        json.put(typeNames[1], key);
        return json;
    }
}
