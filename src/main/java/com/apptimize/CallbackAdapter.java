/*
 * Forwards each list of visual changes a branch reports to the ResultCollector given at
 * construction.
 */
package com.apptimize;

import java.util.List;

// A branch callback (ExperimentBranch.addCallback) of a TaskRunner: it puts the branch's visual changes
// into the runner's collector.
final class CallbackAdapter {
    final ResultCollector collector;

    CallbackAdapter(TaskRunner runner, ResultCollector collector) {
        this.collector = collector;
    }

    void onResult(List<EventItem> items) {
        collector.add(items);
    }
}
