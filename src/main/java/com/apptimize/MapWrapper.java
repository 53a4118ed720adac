/*
 * Wraps a map parsed from JSON and compares it with another wrapper as a subset test, reading keys
 * the other lacks from the options' resolver when one exists. Lists of wrappers convert to and
 * from JSON arrays. Equality and hashing delegate to the wrapped map.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

// A map of keys to values used as a matcher: one component of a view path (class, parent, position)
// or a set of properties that another map must contain.
class MapWrapper {
    private final Map<?, ?> map;

    MapWrapper(Map<?, ?> map) {
        this.map = map;
    }

    // -1 if some entry of this map is missing from or differs in the other (a key the other lacks is
    // read from the options' property resolver, if any); otherwise the number of entries matched
    int compare(MapWrapper other, Options options) {
        // Example: this {class: Button, index: 2} against other {class: Button, index: 2.0, id: 5}
        // gives 2, since values compare through JsonMaps and numbers compare by value; with index
        // 3 in this map the result is -1.
        int matched = 0;
        for (Map.Entry<?, ?> entry : map.entrySet()) {
            Object value;
            if (other.map.containsKey(entry.getKey())) {
                value = other.map.get(entry.getKey());
            } else if (options.resolver != null) {
                value = options.resolver.getProperty(String.valueOf(entry.getKey()));
            } else {
                return -1;
            }
            if (!JsonMaps.valuesEqual(entry.getValue(), value)) {
                return -1;
            }
            matched++;
        }
        // An empty map matches any other map and returns 0.
        return matched;
    }

    JSONObject toJson() {
        return JsonMaps.convert(map);
    }

    static List<MapWrapper> fromJsonArray(JSONArray array) {
        List<MapWrapper> list = new ArrayList<MapWrapper>();
        for (int i = 0; i < array.length(); i++) {
            // getJSONObject throws JSONException if an element is not a JSON object.
            list.add(new MapWrapper(JsonMaps.toMap(array.getJSONObject(i))));
        }
        return list;
    }

    static JSONArray toJsonArray(List<MapWrapper> list) {
        JSONArray array = new JSONArray();
        for (MapWrapper wrapper : list) {
            array.put(wrapper.toJson());
        }
        return array;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof MapWrapper && map.equals(((MapWrapper) o).map);
    }

    @Override
    public int hashCode() {
        return map.hashCode();
    }
}
