/*
 * of returns null, not an empty list, for null items or an index past the end. first reads the
 * item at from, and second makes a new view one place further on over the same list. For example,
 * with two items the chain goes 0, then 1, then null.
 */
package com.apptimize;

import java.util.List;

// The sources still to run, as a chain: the first one and the rest; null stands for none.
final class SourceList<T> {
    private final List<T> items;
    private final int from;

    private SourceList(List<T> items, int from) {
        this.items = items;
        this.from = from;
    }

    static <T> SourceList<T> of(List<T> items) {
        return of(items, 0);
    }

    private static <T> SourceList<T> of(List<T> items, int from) {
        return items == null || from >= items.size() ? null : new SourceList<>(items, from);
    }

    T first() {
        return items.get(from);
    }

    SourceList<T> second() {
        return of(items, from + 1);
    }
}
