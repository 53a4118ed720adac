package com.apptimize;

class ViewEventListener implements ItemEventListener {
    final ActivityViewTracker tracker;

    private ViewEventListener(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    @Override
    public void onItemEvent(final Object item, final int position) {
        final RootNode root = tracker.objectCache.lookup(item);
        if (root != null) {
            tracker.eventQueue.post(new FragmentNodeTask(this, item, position, root));

            tracker.snapshotSession.refresh();
        }
    }
}
