/*
 * On each change it asks the reporter to send the variables again, but only while the reporter is
 * active; otherwise nothing is sent.
 */
package com.apptimize;

// EventReporter's listener on the session: after each change of the experiments the editor gets the
// app's variables and their values again.
class ReporterChangeListener implements SessionChangeListener {
    private final EventReporter reporter;

    ReporterChangeListener(EventReporter reporter, Object unused) {
        this.reporter = reporter;
    }

    @Override
    public void onChanged() {
        if (reporter.isActive()) {
            reporter.sendVariables();
        }
    }
}
