/*
 * Changes PlainBinding's rebinding: owned records whether the last host that was accepted was a
 * RootNode, and while it is set, a host that is not a RootNode only causes a refresh in place.
 */
package com.apptimize;

import android.view.View;

// The node of an object's root view (ViewObserver): once the object's RootNode takes it, it keeps
// that root (or a newer one of the object) as its parent when the enclosing window's tree binds the
// view again.
class ObservedBinding extends PlainBinding {
    private boolean owned;

    ObservedBinding(View view, NodeHost host, Integer index, ViewTracker tracker) {
        super(view, host, index, tracker);
        owned = host instanceof RootNode;
    }

    @Override
    public void update(NodeHost host, Integer index) {
        // While owned, a rebind from a window's tree only refreshes, and the host and index stay
        // as they were.
        if (owned && !(host instanceof RootNode)) {
            refresh();
            return;
        }
        // Reached when the node is not owned or the new host is a RootNode, so a RootNode host
        // always claims the node.
        owned = host instanceof RootNode;
        super.update(host, index);
    }
}
