/*
 * Immutable pair of names. Both fields are final and are set only by the constructor, which does
 * not check either for null.
 */
package com.apptimize;

// An experiment that ran and the name of its variation that ran (recorded by VariationMethodRecorderTask).
class ExperimentRun {
    final String experimentName;
    final String variationMethodName;

    ExperimentRun(String experimentName, String variationMethodName) {
        this.experimentName = experimentName;
        this.variationMethodName = variationMethodName;
    }
}
