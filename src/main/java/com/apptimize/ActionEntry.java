/*
 * Wraps one JSON array as a Java list through JsonMaps and converts it back for output; the field
 * is set once, at construction.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;

// One entry of an ActionEntryList: the values of its JSON array, in order.
final class ActionEntry {
    private final List<Object> values;

    private ActionEntry(List<Object> values) {
        this.values = values;
    }

    static ActionEntry fromJson(JSONArray json) throws JSONException {
        return new ActionEntry(JsonMaps.convert(json));
    }

    JSONArray toJson() {
        return JsonMaps.convert(values);
    }
}
