/*
 * Keeps its own copy of the host, updated by update(). This lets setIndex change only the index
 * while passing the current host back to the base update.
 */
package com.apptimize;

import android.view.View;

// The node of a child of an AdapterView or hooked group, whose index is the child's adapter position
// and changes as the container reuses the view.
class TrackedBinding extends PlainBinding {
    private NodeHost parent;

    TrackedBinding(View view, NodeHost host, Integer index, ViewTracker tracker) {
        super(view, host, index, tracker);
        parent = host;
    }

    @Override
    public void update(NodeHost host, Integer index) {
        parent = host;
        super.update(host, index);
    }

    void setIndex(Integer index) {
        super.update(parent, index);
    }
}
