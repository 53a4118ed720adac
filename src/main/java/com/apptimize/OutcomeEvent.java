/*
 * Builds an "outcome" event through the Builder base, each setter storing one field and returning
 * the builder for chaining, and instances come only from create.
 */
package com.apptimize;

// A goal outcome reached.
final class OutcomeEvent extends Builder<OutcomeEvent, Counters> {
    private OutcomeEvent() {
        super("outcome");
    }

    static OutcomeEvent create() {
        return new OutcomeEvent();
    }

    OutcomeEvent setOutcomeId(long outcomeId) {
        return put("outcomeId", outcomeId);
    }

    OutcomeEvent setOutcome(Outcome outcome) {
        return put("outcome", outcome);
    }
}
