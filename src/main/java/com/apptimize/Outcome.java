/*
 * Holds an immutable goal outcome id and value and renders them as a JSON object with two keys.
 */
package com.apptimize;

import java.io.Serializable;

import org.json.JSONObject;

// A goal outcome that experiment and enrollment events report: its id and the value reached.
final class Outcome implements Serializable {
    private final long id;
    private final double value;

    Outcome(long id, double value) {
        this.id = id;
        this.value = value;
    }

    long getId() {
        return id;
    }

    JSONObject toJson() {
        // Each put returns the same JSONObject, so id 7 and value 1.5 give {"id":7,"value":1.5}.
        return new JSONObject().put("id", id).put("value", value);
    }
}
