/*
 * Pairs a name with a long value, and toJson writes them under "name" and "value"; both fields are
 * final and of serializable types.
 */
package com.apptimize;

import java.io.Serializable;

import org.json.JSONObject;

// A named measurement (such as a timing in ms) that a metrics event reports.
final class Metric implements Serializable {
    private final String name;
    private final long value;

    Metric(String name, long value) {
        this.name = name;
        this.value = value;
    }

    JSONObject toJson() {
        return new JSONObject().put("name", name).put("value", value);
    }
}
