package com.apptimize;

// An experiment that ran and the name of its variation that ran (recorded by VariationMethodRecorderTask).
class ExperimentTaskOwner {
    final String experimentName;
    final String variationMethodName;

    ExperimentTaskOwner(String experimentName, String variationMethodName) {
        this.experimentName = experimentName;
        this.variationMethodName = variationMethodName;
    }
}
