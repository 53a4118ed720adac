/*
 * Holds one HashMap per EventKind. add replaces a kind's map whole and reports whether it changed,
 * snapshot gives a sorted copy of everything, and query merges the chosen kinds into one flat map.
 */
package com.apptimize;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.Map;
import java.util.TreeMap;

// The values AnalyticsManager keeps in step across processes and persists: one map per kind.
final class EventStore {
    private final EnumMap<EventKind, HashMap<String, Object>> values = new EnumMap<EventKind, HashMap<String, Object>>(EventKind.class);

    // Sets the values of a kind; tells whether they changed.
    boolean add(EventKind kind, HashMap<String, Object> kindValues) {
        // put returns the previous map or null, and equals on null is false, so the first add of a
        // kind always reports a change. Example: adding {a=1} over {a=1} returns false. The map is
        // kept by reference, not copied.
        return !kindValues.equals(values.put(kind, kindValues));
    }

    void remove(EventKind kind) {
        values.remove(kind);
    }

    Map<String, Object> get(EventKind kind) {
        return values.get(kind);
    }

    Object getValue(EventKind kind, String name) {
        Map<String, Object> kindValues = values.get(kind);
        // Gives null both when the kind is absent and when the name is.
        return kindValues == null ? null : kindValues.get(name);
    }

    // Every kind by name, each sorted by key, so that equal stores print and checksum alike.
    Map<String, Object> snapshot() {
        // The TreeMap orders kinds by name, so DEFAULT comes before GROUP, and each kind's keys
        // come in alphabetical order.
        Map<String, Object> all = new TreeMap<String, Object>();
        for (Map.Entry<EventKind, HashMap<String, Object>> entry : values.entrySet()) {
            all.put(entry.getKey().name(), new TreeMap<String, Object>(entry.getValue()));
        }
        return all;
    }

    // The values of the kinds the query names, merged in its order (later kinds win).
    Map<String, Object> query(EventQuery query) {
        // Example: GROUP {a=1, b=2} and DEFAULT {a=3}, queried in that order, merge to {a=3, b=2}.
        // A kind with no map is skipped.
        Map<String, Object> merged = new HashMap<String, Object>();
        for (EventKind kind : query.kinds) {
            if (values.containsKey(kind)) {
                merged.putAll(values.get(kind));
            }
        }
        return merged;
    }
}
