/*
 * Lists the EventKinds whose values are merged into an event. current() asks for all of them in
 * declaration order, GROUP then DEFAULT.
 */
package com.apptimize;

// Which kinds of AnalyticsManager's values go with an event (EventSender stamps them on every event).
final class EventQuery {
    final EventKind[] kinds;

    private EventQuery(EventKind[] kinds) {
        this.kinds = kinds;
    }

    // The values events carry now: every kind.
    static EventQuery current() {
        // values() returns a new array on each call, so no two queries share one.
        return new EventQuery(EventKind.values());
    }
}
