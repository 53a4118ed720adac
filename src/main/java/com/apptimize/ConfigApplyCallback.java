package com.apptimize;

// What the config store reports about a parsed metadata response (ResponseParseTask): applied, or older
// than the one applied (the loader then refreshes again, forced).
class ConfigApplyCallback {
    final ResponseParseTask outer;

    ConfigApplyCallback(ResponseParseTask task) {
        this.outer = task;
    }

    boolean isForced() {
        return outer.host.forced;
    }

    void onApplied() {
        outer.host.finishRequest(true);
    }

    void onStale() {
        outer.host.finishRequest(false);
        ThreadUtils.execute(ConfigLoader.logTag, new ForceRefreshTask(outer));
    }
}
