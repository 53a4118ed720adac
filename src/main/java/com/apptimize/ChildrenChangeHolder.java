/*
 * Turns child add and remove callbacks from the hook layer into rebind tasks on the view
 * dispatcher.
 */
package com.apptimize;

// Held by the hook layer for a tracked view group: when it reports a child added or removed, the
// group's node binds its children again on the view dispatcher.
class ChildrenChangeHolder {
    private final Dispatcher dispatcher;

    ChildrenChangeHolder(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    void onChildrenChanged(ViewNode node) {
        // Posting, rather than rebuilding here, makes the rebuild run wherever the dispatcher runs
        // its tasks instead of inside the reporting call.
        dispatcher.post(new ChildrenChangeRebindTask(this, node));
    }
}
