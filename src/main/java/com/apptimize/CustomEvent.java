/*
 * Builds a tracked event of type "custom"; each setter stores its value under a fixed key and
 * returns the builder, so calls can chain.
 */
package com.apptimize;

import java.util.Map;

// A custom event the app tracks: its name and properties.
final class CustomEvent extends Builder<CustomEvent, Counters> {
    private CustomEvent() {
        super("custom");
    }

    static CustomEvent create() {
        return new CustomEvent();
    }

    CustomEvent setName(String name) {
        return put("name", name);
    }

    CustomEvent setProperties(Map<String, Object> properties) {
        return put("properties", properties);
    }
}
