/*
 * Turns a layout-change report into a LayoutChangeRebindTask posted to the dispatcher, so the
 * rebinding runs later on the dispatcher rather than inside the caller.
 */
package com.apptimize;

// Held by the hook layer for a tracked view group: when it reports the group's layout changed, the
// group's node binds its children again on the view dispatcher.
class LayoutChangeHolder {
    private final Dispatcher dispatcher;

    LayoutChangeHolder(Dispatcher dispatcher) {
        this.dispatcher = dispatcher;
    }

    void onLayoutChanged(ViewNode node) {
        dispatcher.post(new LayoutChangeRebindTask(this, node));
    }
}
