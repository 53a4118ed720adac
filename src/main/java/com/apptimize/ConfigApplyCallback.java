/*
 * Carries the outcome of ConfigStore.apply back to the ConfigLoader that ran the parse task, and
 * closes that loader's request.
 */
package com.apptimize;

// What the config store reports about a parsed metadata response (ResponseParseTask): applied, or older
// than the one applied (the loader then refreshes again, forced).
class ConfigApplyCallback {
    final ResponseParseTask task;

    ConfigApplyCallback(ResponseParseTask task) {
        this.task = task;
    }

    boolean isForced() {
        return task.host.forced;
    }

    void onApplied() {
        task.host.finishRequest(true);
    }

    void onStale() {
        // A stale response still ends its request, counted as not applied, before ForceRefreshTask
        // is handed to ThreadUtils.execute.
        task.host.finishRequest(false);
        ThreadUtils.execute(ConfigLoader.logTag, new ForceRefreshTask(task));
    }
}
