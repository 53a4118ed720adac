/*
 * Posting hands the node to a DispatchNodeTask on the dispatcher, so the bindings fire there, not
 * on the thread that reported the action.
 */
package com.apptimize;

// Held by the hook layer for a tracked view: when it reports the view's action (a click), the
// node's primary event bindings are fired on the view dispatcher.
class ViewActionHolder {
    private final Dispatcher dispatcher;

    ViewActionHolder(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    void onAction(ViewNode node) {
        dispatcher.post(new DispatchNodeTask(this, node));
    }
}
