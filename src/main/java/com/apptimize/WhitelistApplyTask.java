/*
 * Makes the worker ready and then applies the given set as its whitelist; the set is passed on as
 * it was given at construction.
 */
package com.apptimize;

import java.util.Set;

// Applies the whitelist
class WhitelistApplyTask extends Task {
    WhitelistApplyTask(EventLogWorker worker, Set set) {
        this.outer = worker;
        this.whitelist = set;
    }

    @Override
    public void run() {
        EventLogWorker.ensureReady(outer);
        EventLogWorker.applyWhitelist(outer, whitelist);
    }

    final EventLogWorker outer;
    final Set whitelist;
}
