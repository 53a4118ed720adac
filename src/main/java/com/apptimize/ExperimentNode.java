/*
 * Abstract base for metadata held by a state. Subclasses supply the items and the JSON form, and
 * the event clock is fixed when the object is made.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// Metadata as a state refers to it: its sequence number (event clock), the visual items whose resources
// are readied before it is applied (Source), and its JSON form.
abstract class ExperimentNode {
    /**
     * Set once in the constructor; getEventClock only reads it.
     */
    private final int eventClock;

    ExperimentNode(int eventClock) {
        this.eventClock = eventClock;
    }

    int getEventClock() {
        return eventClock;
    }

    abstract List<EventItem> getItems();

    abstract JSONObject toJson();
}
