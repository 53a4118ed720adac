/*
 * Holds a read-only copy of its descriptors and the path as given, and converts lists of items to
 * and from JSON arrays of objects with "descriptors" and "path" keys. toJson and fromJson mirror
 * each other: each descriptor goes through Descriptor's own JSON form, and the path goes through
 * MapWrapper's. collectDescriptors flattens the descriptors of many items into one list.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

// A visual change: its descriptors (property values, the rule it comes from) apply to the views that its
// path of components matches. Stored state keeps items as JSON.
public class EventItem {
    private static final String DESCRIPTORS = "descriptors";
    private static final String PATH = "path";

    private final List<Descriptor> descriptors;
    private final List<MapWrapper> path;

    public EventItem(List<? extends Descriptor> descriptors, List<MapWrapper> path) {
        // The descriptors are copied and then wrapped, so neither the caller nor a reader of
        // getDescriptors can change them. The path list is kept as given.
        this.descriptors = Collections.unmodifiableList(new ArrayList<Descriptor>(descriptors));
        this.path = path;
    }

    public List<Descriptor> getDescriptors() {
        return descriptors;
    }

    public List<MapWrapper> getPath() {
        return path;
    }

    static List<Descriptor> collectDescriptors(List<EventItem> items) {
        // Keeps item order. Example: items with descriptors [a, b] and [c] give [a, b, c], and an
        // empty list gives an empty list.
        List<Descriptor> all = new ArrayList<Descriptor>();
        for (EventItem item : items) {
            all.addAll(item.descriptors);
        }
        return all;
    }

    JSONObject toJson() {
        JSONArray jsonDescriptors = new JSONArray();
        for (Descriptor descriptor : descriptors) {
            jsonDescriptors.put(descriptor.toJson());
        }
        // Uses the same two keys that fromJson reads.
        return new JSONObject().put(DESCRIPTORS, jsonDescriptors).put(PATH, MapWrapper.toJsonArray(path));
    }

    static JSONArray toJson(List<EventItem> items) {
        JSONArray json = new JSONArray();
        for (EventItem item : items) {
            json.put(item.toJson());
        }
        return json;
    }

    static List<EventItem> fromJson(JSONArray json) {
        List<EventItem> items = new ArrayList<EventItem>();
        for (int i = 0; i < json.length(); i++) {
            // getJSONObject and getJSONArray throw JSONException when a key is missing or has the
            // wrong type, so one malformed item fails the whole array instead of being skipped.
            JSONObject jsonItem = json.getJSONObject(i);
            JSONArray jsonDescriptors = jsonItem.getJSONArray(DESCRIPTORS);
            List<Descriptor> itemDescriptors = new ArrayList<Descriptor>();
            for (int j = 0; j < jsonDescriptors.length(); j++) {
                itemDescriptors.add(Descriptor.fromJson(jsonDescriptors.getJSONObject(j)));
            }
            items.add(new EventItem(itemDescriptors, MapWrapper.fromJsonArray(jsonItem.getJSONArray(PATH))));
        }
        return items;
    }
}
