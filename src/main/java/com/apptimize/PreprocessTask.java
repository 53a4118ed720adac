package com.apptimize;

/**
* Runs the first preprocessor over the metadata, continuing with the remaining ones
* afterwards; without preprocessors the completion callback runs directly
*/
final class PreprocessTask extends Task {

    final Task completionCallback;
    final SourceList preprocessors;
    final ExperimentNode metaData;

    PreprocessTask(SourceList preprocessors, Task completionCallback, ExperimentNode metaData) {
        this.preprocessors = preprocessors;
        this.completionCallback = completionCallback;
        this.metaData = metaData;
    }

    @Override
    public void run() {
        if (null == preprocessors)
        {
            completionCallback.run();
            if (Counters.debugMode == 0) {
                return;
            }
        }
        ((Source) preprocessors.first()).preload(metaData, StateManager.createChain(metaData, preprocessors.second(), completionCallback));
    }
}
