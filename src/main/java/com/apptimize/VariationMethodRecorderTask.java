package com.apptimize;

class VariationMethodRecorderTask extends Task {
    private static final String logTag = "";
    final ExperimentRun owner;

    VariationMethodRecorderTask(ExperimentRun owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Recording is skipped only when the app's options exist and their log level blocks it
        if (Apptimize.appOptions != null
                && Apptimize.appOptions.isBlocked(ApptimizeOptions.LogLevel.Verbose, Apptimize.logLevel, logTag)) {
            return;
        }
        Apptimize.variationMethodsByExperiment.put(this.owner.experimentName, this.owner.variationMethodName);
    }
}
