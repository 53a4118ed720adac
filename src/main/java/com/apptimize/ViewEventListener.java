/*
 * On an item event, looks up the item's root node in the tracker's cache; known items queue a
 * FragmentNodeTask and refresh the snapshot session, while unknown items are ignored.
 */
package com.apptimize;

class ViewEventListener implements ItemEventListener {
    final ActivityViewTracker tracker;

    ViewEventListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onItemEvent(final Object item, final int position) {
        final RootNode root = tracker.objectCache.getNode(item);
        if (root != null) {
            tracker.eventQueue.post(new FragmentNodeTask(this, item, position, root));

            tracker.snapshotSession.refresh();
        }
    }
}
