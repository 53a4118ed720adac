/*
 * Wraps one EventItem as a node of the tree. collectStyles adds the item to the walk's list.
 * toJson writes it with kind "event", which ExperimentBranch.parseNode passes on to
 * TreeVariable.parse.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// A visual flag: a visual change (EventItem) that applies while its enrollment is selected.
class EventFlag extends TreeVariable {
    static final String KIND_EVENT = "event";
    static final String ITEM = "item";
    private final EventItem item;

    EventFlag(EventItem item) {
        this.item = item;
    }

    EventItem getEventItem() {
        return item;
    }

    @Override
    void collectStyles(List styles) {
        styles.add(item);
    }

    @Override
    public JSONObject toJson() {
        return new JSONObject().put(KIND, KIND_EVENT).put(ITEM, item.toJson());
    }
}
