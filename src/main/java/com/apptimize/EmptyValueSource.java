/*
 * Serializes as a JSON object holding a single key-value pair, with both the key and the value
 * taken from the inherited typeNames table.
 */
package com.apptimize;

import org.json.JSONObject;

// The hash condition that stands for the user id itself (ExperimentConfig.computeBucket hashes the id).
class EmptyValueSource extends ValueSource {
    @Override
    public JSONObject toJson() {
        JSONObject json = new JSONObject();
        json.put(typeNames[3], typeNames[0]);
        return json;
    }
}
