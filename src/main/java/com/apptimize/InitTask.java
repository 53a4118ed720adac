/*
 * Opens the tracking database when run. A RuntimeException from openDatabase is logged and not
 * rethrown, so the running thread carries on; an Error still propagates.
 */
package com.apptimize;

// Makes the tracking database in the background (TrackingDatabaseHelper's lazy start).
final class InitTask extends Task {
    final TrackingDatabaseHelper helper;

    InitTask(TrackingDatabaseHelper helper) {
        this.helper = helper;
    }

    @Override
    public void run() {
        try {
            helper.openDatabase();
        } catch (RuntimeException e) {
            Logger.error(TrackingDatabaseHelper.tag, "tracking database init failed", e);
        }
    }
}
