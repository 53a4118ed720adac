/*
 * Copies ExpectedActivityTask's expectedActivity into its dispatcher's expectedActivity field when
 * it is run, and has no effect until then.
 */
package com.apptimize;

// Makes the activity of an ExpectedActivityTask the one the dispatcher's later tasks are meant for.
class ScheduledActivityTask extends Task {
    final ExpectedActivityTask outer;

    ScheduledActivityTask(ExpectedActivityTask outer) {
        this.outer = outer;
    }

    @Override
    public void run() {
        outer.dispatcher.expectedActivity = outer.expectedActivity;
    }
}
