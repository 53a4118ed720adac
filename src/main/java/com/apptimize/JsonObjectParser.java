/*
 * Parses stored text with org.json; malformed text throws JSONException to the caller.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Reads a saved JSON object setting back.
final class JsonObjectParser implements Deserializer<JSONObject> {
    @Override
    public JSONObject parse(String data) throws JSONException {
        return new JSONObject(data);
    }
}
