/*
 * Calls the test-run listener with the stored test info. The boolean first-run flag becomes the
 * IsFirstTestRun enum: true becomes YES and false becomes NO.
 */
package com.apptimize;

// Notifies the test run listener
class TestRunNotifyTask extends Task {
    TestRunNotifyTask(ApptimizeSession session, Apptimize.OnTestRunListener onTestRunListener, ApptimizeTestInfo info, boolean firstTestRun) {
        this.outer = session;
        this.listener = onTestRunListener;
        this.testInfo = info;
        this.firstRun = firstTestRun;
    }

    @Override
    public void run() {
        Apptimize.IsFirstTestRun firstRun;
        if (this.firstRun) {
            firstRun = Apptimize.IsFirstTestRun.YES;
        } else {
            firstRun = Apptimize.IsFirstTestRun.NO;
        }
        this.listener.onTestRun(this.testInfo, firstRun);
    }

    final ApptimizeSession outer;

    final Apptimize.OnTestRunListener listener;
    final ApptimizeTestInfo testInfo;
    final boolean firstRun;
}
