/*
 * Applies already processed metadata to the state manager and then runs the completion callback,
 * logging a fixed debug message first. Unlike MetaDataApplyTask, run makes no check against
 * recorded events, and the metaMetaDataManager field is not used by it.
 */
package com.apptimize;

import java.util.Set;

class ProcessMetaDataTask extends Task {
    final StateManager stateManager;
    final EnrollmentEvents metaMetaDataManager;
    final ExperimentNode metaData;
    final Update resultsV3;
    final ExperimentState metaMetaData;
    final Set variantsForced;
    final boolean variantsForcedShowHotfixes;
    final EvaluationContext filterState;
    final Task completionCallback;
    /**
     * Debug log text, prepared once when the class loads.
     */
    private static final String message;

    static {
        message = decode("");
    }

    ProcessMetaDataTask(StateManager stateManager, EnrollmentEvents metaMetaDataManager, ExperimentNode metaData, Update resultsV3, ExperimentState metaMetaData, Set variantsForced, boolean variantsForcedShowHotfixes, EvaluationContext filterState, Task completionCallback) {
        this.stateManager = stateManager;
        this.metaMetaDataManager = metaMetaDataManager;
        this.metaData = metaData;
        this.resultsV3 = resultsV3;
        this.metaMetaData = metaMetaData;
        this.variantsForced = variantsForced;
        this.variantsForcedShowHotfixes = variantsForcedShowHotfixes;
        this.filterState = filterState;
        this.completionCallback = completionCallback;
    }

    // Strings are stored XOR-encoded with a five-character key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int key;
            // The key depends on the position modulo 5, for example index 6 takes key 17 because 6
            // % 5 = 1.
            switch (index % 5) {
                case 0:
                    key = 64;
                    break;
                case 1:
                    key = 17;
                    break;
                case 2:
                    key = 10;
                    break;
                case 3:
                    key = 99;
                    break;
                default:
                    key = 92;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    @Override
    public void run() {
        Logger.debug(StateManager.TAG, message);
        // metaData is declared as ExperimentNode but must be an ExperimentBranch here, or the cast
        // throws ClassCastException before anything is applied. filterState is passed as given,
        // with no event clock set.
        stateManager.applyNewMetadata((ExperimentBranch) metaData, resultsV3, metaMetaData, variantsForced, variantsForcedShowHotfixes, filterState);
        // completionCallback must be non-null; it runs only after applyNewMetadata returns
        // normally.
        completionCallback.run();
    }
}
