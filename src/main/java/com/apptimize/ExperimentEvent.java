/*
 * Builds an "experiment" event through chained setters. Each setter stores its value under a fixed
 * key through put and returns the same builder, so calls can be chained.
 */
package com.apptimize;

import java.util.List;
import java.util.Set;

// The experiments of one metadata response: its id, the event ids of interest and the outcomes.
final class ExperimentEvent extends Builder<ExperimentEvent, Counters> {
    private ExperimentEvent() {
        super("experiment");
    }

    /**
     * The only way to get an instance, since the constructor is private.
     */
    static ExperimentEvent create() {
        return new ExperimentEvent();
    }

    ExperimentEvent setResponseId(int responseId) {
        return put("responseId", responseId);
    }

    ExperimentEvent setEventIds(Set<Long> eventIds) {
        return put("eventIds", eventIds);
    }

    ExperimentEvent setOutcomes(List<Outcome> outcomes) {
        return put("outcomes", outcomes);
    }
}
