/*
 * The static debug ints default to 0; each instance wraps an event JSON stamped with an id from a
 * counter shared across the process.
 */
package com.apptimize;

import org.json.JSONException;
import org.json.JSONObject;

// Two roles under one name: the library's debug flags (0 unless a debug build sets them, so loops run in
// full), and a tracked event as the tracking database stores it: a unique id and the event's JSON.
class Counters {
    static int debugMode;
    static int flag;
    static int debugFlag;
    static int counterState;

    private static final String ID = "id";
    private static long lastId;

    final long id;
    private final JSONObject event;

    Counters(JSONObject event) {
        this.id = nextId();
        // JSONObject.put returns the same object, so the caller's JSON itself gains the id field,
        // and toJson returns that very object.
        this.event = event.put(ID, id);
    }

    JSONObject toJson() {
        return event;
    }

    static long idOf(JSONObject event) throws JSONException {
        return event.getLong(ID);
    }

    // Ids follow the clock and are one apart at least, so they stay unique across restarts.
    private static synchronized long nextId() {
        // Example: a last id of 1000 with the clock at 1000 gives 1001, and with the clock at 2000
        // gives 2000.
        lastId = Math.max(lastId + 1, FileUtil.now());
        return lastId;
    }
}
