package com.apptimize;

// When the editor last asked for the app's events (EventReporter starts sending them then).
class UploadTracker {
    private static final String TAG = UploadTracker.class.getSimpleName();
    static volatile long startedAt;

    static void markStarted() {
        startedAt = FileUtil.now();
        Logger.verbose(TAG, "editor upload started at " + startedAt);
    }
}
