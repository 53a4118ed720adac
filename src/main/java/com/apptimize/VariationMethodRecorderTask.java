package com.apptimize;

class VariationMethodRecorderTask extends Task {
    private static final String logTag = "";
    final ExperimentRun owner;

    VariationMethodRecorderTask(ExperimentRun owner) {
        this.owner = owner;
    }

    @Override
    public void run() {
        // Recording is skipped only when the run checker exists and blocks it
        if (Apptimize.runChecker != null
                && Apptimize.runChecker.isBlocked(ApptimizeOptions.LogLevel.Verbose, Apptimize.logContext, logTag)) {
            return;
        }
        Apptimize.variationMethodsByExperiment.put(this.owner.experimentName, this.owner.variationMethodName);
    }
}
