/*
 * add accumulates items under the instance lock, and getResult returns a copy, so callers can read
 * it while more items arrive.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

// Gathers the visual changes a branch hands to its callbacks (CallbackAdapter).
final class ResultCollector {
    private final List<EventItem> items = new ArrayList<>();

    static ResultCollector create() {
        return new ResultCollector();
    }

    synchronized void add(List<EventItem> result) {
        // Items are appended in call order, and duplicates are kept.
        items.addAll(result);
    }

    synchronized List<EventItem> getResult() {
        return new ArrayList<>(items);
    }
}
