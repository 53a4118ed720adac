/*
 * Builds an analytics event of kind "enrollment". Each setter stores one value under its own key
 * and returns the builder, so calls chain. EventLogWorker.addEntry later builds it with the user
 * id and whitelist.
 */
package com.apptimize;

import java.util.List;
import java.util.Map;
import java.util.Set;

// The user's enrollments: the event ids of interest, the outcomes and the pending analytics values.
final class EnrollmentEvent extends Builder<EnrollmentEvent, Counters> {
    private EnrollmentEvent() {
        super("enrollment");
    }

    static EnrollmentEvent create() {
        return new EnrollmentEvent();
    }

    EnrollmentEvent setEventIds(Set<Long> eventIds) {
        return put("eventIds", eventIds);
    }

    EnrollmentEvent setOutcomes(List<Outcome> outcomes) {
        return put("outcomes", outcomes);
    }

    EnrollmentEvent setPendingEvents(Map<String, Object> pendingEvents) {
        return put("pendingEvents", pendingEvents);
    }
}
