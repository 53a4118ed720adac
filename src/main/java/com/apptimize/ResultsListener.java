/*
 * Implementations are called on the main thread, so slow work inside onResultsChanged holds up the
 * app's UI.
 */
package com.apptimize;

// Told on the main thread of each evaluation's results: the session's current snapshot and the
// enrollment states of the update (ResultsDispatchTask).
interface ResultsListener {
    void onResultsChanged(ExperimentSnapshot current, Update update);
}
