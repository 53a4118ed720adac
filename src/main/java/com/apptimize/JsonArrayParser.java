/*
 * Deserializer that parses a whole string as a JSON array; malformed text raises JSONException.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONException;

final class JsonArrayParser implements Deserializer<JSONArray> {
    @Override
    public JSONArray parse(String data) throws JSONException {
        return new JSONArray(data);
    }
}
