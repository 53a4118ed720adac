/*
 * Collects an event's fields in insertion order through chained setters, then build turns them
 * into a JSON record wrapped in Counters, adding the type, the user id and the experiments. toJson
 * converts nested values on the way: maps via JsonMaps, collections element by element, and
 * VariantInfo, Outcome and Metric through their own toJson.
 */
package com.apptimize;

import java.io.Serializable;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// A tracked event being built (S is the event's own builder type, R the record it becomes, a Counters):
// the fields its setters give, the sender's timestamps and analytics values. It is Serializable so that a
// process without the tracking database can hand it on to the one with it.
abstract class Builder<S extends Builder<S, R>, R> implements Serializable, EventType {
    private final String type;
    /**
     * Insertion-ordered: setting a key again replaces its value but keeps its first position.
     */
    private final LinkedHashMap<String, Object> fields = new LinkedHashMap<String, Object>();

    Builder(String type) {
        this.type = type;
    }

    // The event's type, as its stored record names it.
    @Override
    public String getKey() {
        return type;
    }

    @SuppressWarnings("unchecked")
    final S put(String key, Object value) {
        fields.put(key, value);
        return (S) this;
    }

    void setEvents(Map<String, Object> events) {
        put("events", events);
    }

    void setHlcTimestamp(long timestamp) {
        put("hlcTimestamp", timestamp);
    }

    void setSessionTimestamp(long timestamp) {
        put("sessionTimestamp", timestamp);
    }

    void setStartTime(long startTime) {
        put("startTime", startTime);
    }

    // The stored record of this event, stamped with the user id and the experiments the worker holds.
    final Counters build(String userId, Set<VariantInfo> experiments) {
        // Fields are written after type and userId and may replace them; experiments is written
        // last and always wins.
        JSONObject json = new JSONObject().put("type", type).put("userId", toJson(userId));
        for (Map.Entry<String, Object> field : fields.entrySet()) {
            json.put(field.getKey(), toJson(field.getValue()));
        }
        return new Counters(json.put("experiments", toJson(experiments)));
    }

    private static Object toJson(Object value) {
        if (value instanceof Map) {
            return JsonMaps.convert((Map<?, ?>) value);
        }
        if (value instanceof Collection) {
            JSONArray array = new JSONArray();
            for (Object item : (Collection<?>) value) {
                array.put(toJson(item));
            }
            return array;
        }
        if (value instanceof VariantInfo) {
            return ((VariantInfo) value).toJson();
        }
        if (value instanceof Outcome) {
            return ((Outcome) value).toJson();
        }
        if (value instanceof Metric) {
            return ((Metric) value).toJson();
        }
        // null becomes JSONObject.NULL so the key stays in the record with an explicit null; any
        // other value is stored as it is.
        return value == null ? JSONObject.NULL : value;
    }
}
