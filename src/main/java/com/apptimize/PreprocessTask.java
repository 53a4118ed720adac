package com.apptimize;

/**
* Runs the first preprocessor over the metadata, continuing with the remaining ones
* afterwards; without preprocessors the completion callback runs directly
*/
final class PreprocessTask extends Task {

    final Task completionCallback;
    final Pair preprocessors;
    final MetaData metaData;

    PreprocessTask(Pair preprocessors, Task completionCallback, MetaData metaData) {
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
        ((Preprocessor) preprocessors.first()).process(metaData, StateManager.createPreprocessTask(metaData, preprocessors.second(), completionCallback));
    }
}
