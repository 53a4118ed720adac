/*
 * Every listener registered on the state manager is handed the current cache, with null as the
 * earlier snapshot passed to ExperimentSnapshot.reconcile. The cache is read once before the loop,
 * so all listeners see the same snapshot.
 */
package com.apptimize;

// Posted by StateManager after a preload (PreloadPostTask): tells its listeners, on the main thread,
// the enrollments of the current snapshot.
class StateListenersTask extends Task {
    final PreloadPostTask parent;

    StateListenersTask(PreloadPostTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        ExperimentSnapshot current = parent.stateManager.getCache();
        for (Listener listener : parent.stateManager.listeners) {
            ExperimentSnapshot.reconcile(null, current, listener);
        }
    }
}
