/*
 * Owns the style list that CollectorVisitor appends to during a walk, and hands out a frozen copy
 * of it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

// Gathers the styles of the selected enrollments during an evaluation (CollectorVisitor).
final class Collector {
    final List<EventItem> styles = new ArrayList<>();

    static Collector create() {
        return new Collector();
    }

    List<EventItem> build() {
        // Copying first keeps the returned list fixed even if styles grows later.
        return Collections.unmodifiableList(new ArrayList<>(styles));
    }
}
