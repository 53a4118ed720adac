/*
 * Holds the rule as a plain Object fixed at construction; getEvent returns that same reference.
 */
package com.apptimize;

// An event of a node's state: the rule of a change item whose view path ends at the node, recorded
// when the node takes the state (the rule's view was seen).
class StateEvent {
    private final Object event;

    StateEvent(Object event) {
        this.event = event;
    }

    Object getEvent() {
        return event;
    }
}
