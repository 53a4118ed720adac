/*
 * When run, queues a StateListenersTask built around itself on the StateManager.TAG queue.
 */
package com.apptimize;

class PreloadPostTask extends Task {
    final StateManager stateManager;

    PreloadPostTask(StateManager sm) {
        this.stateManager = sm;
    }

    @Override
    public void run() {
        ThreadUtils.enqueue(StateManager.TAG, new StateListenersTask(this));
    }
}
