/*
 * Runs as a task that calls refresh(true) on the host of the given ResponseParseTask, read when
 * the task runs.
 */
package com.apptimize;

class ForceRefreshTask extends Task {
    final ResponseParseTask responseParser;

    ForceRefreshTask(ResponseParseTask responseParseTask) {
        this.responseParser = responseParseTask;
    }

    @Override
    public void run() {
        this.responseParser.host.refresh(true);
    }
}
