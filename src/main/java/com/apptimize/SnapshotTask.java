/*
 * The preview is cleared before the styles are applied again, so each root derives its state from
 * the session state without the preview; both steps come before the snapshot update, so the
 * snapshot shows their result.
 */
package com.apptimize;

// Runs after the dispatcher's pending work: on a flush (the editor's session was reset) it drops the
// editor's preview and re-applies the session state to every root; then it asks for a new snapshot.
class SnapshotTask extends Task {
    private final ActivityViewTracker tracker;
    private final boolean flush;

    SnapshotTask(ActivityViewTracker tracker, boolean flush) {
        this.tracker = tracker;
        this.flush = flush;
    }

    @Override
    public void run() {
        if (flush) {
            tracker.sessionInfo.clearPreview();
            for (RootNode root : tracker.getAllViews()) {
                root.applyStyles(tracker.sessionInfo);
            }
        }
        // Runs on every call, with or without a flush.
        tracker.snapshotSession.update();
    }
}
