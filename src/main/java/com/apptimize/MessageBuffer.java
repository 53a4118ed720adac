/*
 * Bounded FIFO guarded by the instance lock: add drops the oldest item once capacity is reached,
 * and items returns a copy that later adds do not change.
 */
package com.apptimize;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

// The last few messages EventReporter keeps until the editor asks for them (oldest dropped when full).
class MessageBuffer<T> {
    private final int capacity;
    private final ArrayDeque<T> items = new ArrayDeque<T>();

    MessageBuffer(int capacity) {
        this.capacity = capacity;
    }

    synchronized void add(T item) {
        // With capacity 3 holding a, b, c, adding d removes a and leaves b, c, d.
        if (items.size() == capacity) {
            items.removeFirst();
        }
        items.addLast(item);
    }

    // The kept messages, oldest first.
    synchronized List<T> items() {
        return new ArrayList<T>(items);
    }
}
