package com.apptimize;

import java.util.Set;

class MetaDataApplyTask extends Task {
    final StateManager stateManager;
    final MetaMetaDataManager metaMetaDataManager;
    final int sequenceNumber;
    final MetaMetaData newMetaMetaData;
    final FetchedMetaData newMetaData;
    final ResultsV3 previousResultsV3;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;
    final FilterState filterState;
    final Task completionCallback;

    MetaDataApplyTask(StateManager sm, MetaMetaDataManager metaMetaDataManager, int sequenceNumber, MetaMetaData newMetaMetaData, FetchedMetaData newMetaData, ResultsV3 previousResultsV3, Set variantsForced, boolean variantsForcedShowHotfixes, FilterState filterState, Task completionCallback) {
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
        MetaMetaData currentMetaMetaData = metaMetaDataManager.getCurrent();
        if (currentMetaMetaData == null || currentMetaMetaData.getInfo().getSequenceNumber() <= sequenceNumber || currentMetaMetaData.getWriterId() == null || !FileUtil.getWriterId().equals(currentMetaMetaData.getWriterId())) {
            metaMetaDataManager.setCurrent(newMetaMetaData);
            stateManager.applyNewMetadata(newMetaData, previousResultsV3, newMetaMetaData, variantsForced, variantsForcedShowHotfixes, filterState.forSequenceNumber(sequenceNumber));
            if(completionCallback != null) {
                completionCallback.run();
            }
        }
    }
}
