/*
 * Connects a PersistedValue to AnalyticsManager's store. key names one slot per kind. get converts
 * the kind's map to JSON, set loads JSON back as a String-keyed map, and isEmpty reports whether
 * the store holds the kind.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

// The persisted form of one kind of AnalyticsManager's values (DEFAULT here): a JSON object under its key.
class AnalyticsEntry implements PersistedValue<JSONObject> {
    final AnalyticsManager manager;
    final EventKind kind;

    AnalyticsEntry(AnalyticsManager manager) {
        this(manager, EventKind.DEFAULT);
    }

    AnalyticsEntry(AnalyticsManager manager, EventKind kind) {
        this.manager = manager;
        this.kind = kind;
    }

    @Override
    public String key() {
        // For EventKind.DEFAULT the key is "analytics_DEFAULT", since name() gives the constant's
        // name.
        return "analytics_" + kind.name();
    }

    @Override
    public JSONObject get() {
        Map<String, Object> values = manager.store.get(kind);
        // When no map is stored for the kind, the result is null rather than an empty object.
        return values == null ? null : JsonMaps.convert(values);
    }

    // Loads the persisted values into the store (straight in: a load is not a change to hand on).
    @Override
    public void set(JSONObject value) {
        // A null value clears the kind from the store.
        if (value == null) {
            manager.store.remove(kind);
            return;
        }
        HashMap<String, Object> values = new HashMap<String, Object>();
        for (Map.Entry<Object, Object> entry : JsonMaps.toMap(value).entrySet()) {
            // The cast assumes every key of the converted map is a String; any other key throws
            // ClassCastException.
            values.put((String) entry.getKey(), entry.getValue());
        }
        manager.store.add(kind, values);
    }

    @Override
    public boolean isEmpty() {
        return manager.store.get(kind) == null;
    }
}
