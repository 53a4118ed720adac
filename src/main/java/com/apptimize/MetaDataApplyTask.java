/*
 * Applies a fetched metadata update unless a newer one from this same writer has already been
 * recorded, then runs an optional completion step. Ordering rests on the event clock of the most
 * recently recorded event compared with this task's sequence number.
 */
package com.apptimize;

import java.util.Set;

class MetaDataApplyTask extends Task {
    final StateManager stateManager;
    final EnrollmentEvents metaMetaDataManager;
    final int sequenceNumber;
    final ExperimentState newMetaMetaData;
    final ExperimentBranch newMetaData;
    final Update previousResultsV3;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;
    final EvaluationContext filterState;
    final Task completionCallback;

    MetaDataApplyTask(StateManager sm, EnrollmentEvents metaMetaDataManager, int sequenceNumber, ExperimentState newMetaMetaData, ExperimentBranch newMetaData, Update previousResultsV3, Set variantsForced, boolean variantsForcedShowHotfixes, EvaluationContext filterState, Task completionCallback) {
        this.stateManager = sm;
        this.metaMetaDataManager = metaMetaDataManager;
        this.sequenceNumber = sequenceNumber;
        this.newMetaMetaData = newMetaMetaData;
        this.newMetaData = newMetaData;
        this.previousResultsV3 = previousResultsV3;
        this.variantsForced = variantsForced;
        this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }


    @Override
    public void run() {
        // Ignore this update if the stored meta-metadata has a newer sequence number and the same writer id.
        ExperimentState currentMetaMetaData = metaMetaDataManager.getMostRecentEvent();
        // Example: a recorded clock of 5 with a matching writer id skips sequence 4 but applies 5,
        // since equal does not count as newer; no recorded event, a null writer id or a different
        // one always applies.
        if (currentMetaMetaData == null || currentMetaMetaData.getNode().getEventClock() <= sequenceNumber || currentMetaMetaData.getWriterId() == null || !FileUtil.getWriterId().equals(currentMetaMetaData.getWriterId())) {
            // Recorded before applying so that a later task compares against this sequence number.
            metaMetaDataManager.record(newMetaMetaData);
            // The filter state is given this task's sequence number as its event clock.
            stateManager.applyNewMetadata(newMetaData, previousResultsV3, newMetaMetaData, variantsForced, variantsForcedShowHotfixes, filterState.withEventClock(sequenceNumber));
            // Runs only when the update was applied; a skipped update never calls it.
            if(completionCallback != null) {
                completionCallback.run();
            }
        }
    }
}
