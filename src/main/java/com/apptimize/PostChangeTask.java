/*
 * For an UPDATED change that has a current snapshot, it first saves that snapshot to
 * StateManager's database, then reconciles the previous snapshot against the current one once for
 * each listener.
 */
package com.apptimize;

// After StateManager's snapshot changed: stores a snapshot evaluated here (SnapshotLoader), then tells the
// listeners who was enrolled and unenrolled.
final class PostChangeTask extends Task {
    final StateManager stateManager;
    final ExperimentSnapshot previous;
    final ExperimentSnapshot current;
    final ChangeType type;

    PostChangeTask(StateManager stateManager, ExperimentSnapshot previous, ExperimentSnapshot current, ChangeType type) {
        this.stateManager = stateManager;
        this.previous = previous;
        this.current = current;
        this.type = type;
    }

    @Override
    public void run() {
        // Other change types, or a null current snapshot, skip the save, but the listeners are
        // still notified.
        if (type == ChangeType.UPDATED && current != null) {
            SnapshotLoader.save(stateManager.getDatabase(), current);
        }
        // The task reads StateManager's listeners field directly, and each listener gets its own
        // reconcile pass with both snapshots; current may be null here.
        for (Listener listener : stateManager.listeners) {
            ExperimentSnapshot.reconcile(previous, current, listener);
        }
    }
}
