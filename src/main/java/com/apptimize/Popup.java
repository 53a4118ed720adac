/*
 * Equality and hashing use the identity of the target, not its equals, so two Popups of distinct
 * window objects differ even if those objects are equal.
 */
package com.apptimize;

// A window shown over an activity (a popup or dialog) that the tracker follows as its own root:
// equal to any other Popup of the same window object.
class Popup {
    private final Object target;

    Popup(Object target) {
        this.target = target;
    }

    Object getTarget() {
        return target;
    }

    @Override
    public boolean equals(Object o) {
        return o instanceof Popup && ((Popup) o).target == target;
    }

    @Override
    public int hashCode() {
        // identityHashCode agrees with the == test in equals, and a null target hashes to 0.
        return System.identityHashCode(target);
    }
}
