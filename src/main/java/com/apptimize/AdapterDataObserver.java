/*
 * Bridges adapter notifications to the view dispatcher: both a change and an invalidation post an
 * AdapterViewNodeTask for the watched node.
 */
package com.apptimize;

import android.database.DataSetObserver;

// Watches the adapter of a tracked AdapterView: when its data changes, the AdapterView's node
// refreshes on the view dispatcher.
class AdapterDataObserver extends DataSetObserver {
    private final Dispatcher dispatcher;
    private final AdapterViewTargets node;

    AdapterDataObserver(Dispatcher dispatcher, AdapterViewTargets node) {
        this.dispatcher = dispatcher;
        this.node = node;
    }

    @Override
    public void onChanged() {
        // Posting defers the refresh to the dispatcher instead of running it inside the adapter's
        // notify call.
        dispatcher.post(new AdapterViewNodeTask(this, node));
    }

    @Override
    public void onInvalidated() {
        onChanged();
    }
}
