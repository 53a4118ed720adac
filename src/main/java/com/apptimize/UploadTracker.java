/*
 * Only logs, at verbose level, the time FileUtil.now() reports; no state is kept.
 */
package com.apptimize;

// Notes when the editor asks for the app's events (EventReporter starts sending them then).
class UploadTracker {
    private static final String TAG = UploadTracker.class.getSimpleName();

    static void markStarted() {
        Logger.verbose(TAG, "editor upload started at " + FileUtil.now());
    }
}
