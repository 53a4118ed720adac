/*
 * Converts between org.json trees and Java collections: toMap and convert(JSONArray) recurse
 * through toPlain, so nested objects become maps, arrays become lists, and JSONObject.NULL becomes
 * null. The reverse conversions hand the collection to org.json's own constructors, and
 * valuesEqual reuses the same flattening to compare by content.
 */
package com.apptimize;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

// Turns org.json values into plain maps and lists and back.
public class JsonMaps {
    static Map<Object, Object> toMap(JSONObject json) {
        Map<Object, Object> map = new HashMap<Object, Object>();
        Iterator<String> keys = json.keys();
        while (keys.hasNext()) {
            String key = keys.next();
            // opt returns the raw org.json value, which toPlain then flattens recursively.
            map.put(key, toPlain(json.opt(key)));
        }
        return map;
    }

    static List<Object> convert(JSONArray array) {
        List<Object> list = new ArrayList<Object>();
        for (int i = 0; i < array.length(); i++) {
            list.add(toPlain(array.opt(i)));
        }
        return list;
    }

    static JSONObject convert(Map<?, ?> map) {
        return new JSONObject(map);
    }

    static JSONArray convert(List<?> list) {
        return new JSONArray(list);
    }

    private static Object toPlain(Object value) {
        if (value instanceof JSONObject) {
            return toMap((JSONObject) value);
        }
        if (value instanceof JSONArray) {
            return convert((JSONArray) value);
        }
        // JSONObject.NULL is org.json's placeholder for JSON null; mapping it to Java null keeps
        // the sentinel out of plain maps and lists.
        return value == JSONObject.NULL ? null : value;
    }

    // Equality of JSON values: numbers by value, objects and arrays by content.
    static boolean valuesEqual(Object a, Object b) {
        if (a instanceof Number && b instanceof Number) {
            // Comparing as doubles makes Integer 1, Long 1 and Double 1.0 all equal.
            return ((Number) a).doubleValue() == ((Number) b).doubleValue();
        }
        if (a instanceof JSONObject || a instanceof JSONArray) {
            // Both sides are flattened, so a JSONObject also equals a Map with the same entries,
            // since toPlain returns a Map unchanged.
            return b != null && toPlain(a).equals(toPlain(b));
        }
        return ObjectUtil.areEqual(a, b);
    }

    static boolean equal(Object a, Object b) {
        return valuesEqual(a, b);
    }
}
