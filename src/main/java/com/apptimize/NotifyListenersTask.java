/*
 * Runs as a Task and reads StateManager's listener list at run time, so every listener present
 * then gets the same Update, in list order.
 */
package com.apptimize;

// Hands the enrollment states of an evaluation to StateManager's listeners.
final class NotifyListenersTask extends Task {
    final StateManager stateManager;
    final Update update;

    NotifyListenersTask(StateManager stateManager, Update update) {
        this.stateManager = stateManager;
        this.update = update;
    }

    @Override
    public void run() {
        for (Listener listener : stateManager.listeners) {
            listener.onResultsChanged(update);
        }
    }
}
