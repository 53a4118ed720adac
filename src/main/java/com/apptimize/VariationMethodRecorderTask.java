package com.apptimize;

class VariationMethodRecorderTask extends Task {
    private static final String logTag = "";
    final ExperimentRun experimentRun;

    VariationMethodRecorderTask(ExperimentRun experimentRun) {
        this.experimentRun = experimentRun;
    }

    @Override
    public void run() {
        // Recording is skipped only when the app's options exist and their log level blocks it
        if (Apptimize.appOptions != null
                && Apptimize.appOptions.isBlocked(ApptimizeOptions.LogLevel.Verbose, Apptimize.logLevel, logTag)) {
            return;
        }
        Apptimize.variationMethodsByExperiment.put(this.experimentRun.experimentName, this.experimentRun.variationMethodName);
    }
}
