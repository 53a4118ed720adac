/*
 * Implementers get one onResultsChanged call per Update, besides the callbacks inherited from
 * ExperimentChange.
 */
package com.apptimize;

// A listener of StateManager (called on the background executor): the enrollment states of each
// evaluation, and the enroll and unenroll events of each snapshot change.
interface Listener extends ExperimentChange {
    void onResultsChanged(Update update);
}
