/*
 * setPreview is given the generation the update was made for together with its items, and decides
 * whether they still apply; only then does the StylesRefreshTask run push the styles to every
 * root.
 */
package com.apptimize;

import java.util.List;

// Runs once the images of an editor update are loaded: unless the editor's session was reset
// meanwhile, the update's items become the session's preview and every root gets the new state.
class RemoteUpdateCallback extends StylesRefreshTask {
    private final Integer previewGeneration;
    private final List<EventItem> items;

    RemoteUpdateCallback(ActivityViewTracker tracker, Integer previewGeneration, List<EventItem> items) {
        super(tracker);
        this.previewGeneration = previewGeneration;
        this.items = items;
    }

    @Override
    public void run() {
        // A false result, for example after the session was reset between the request and the
        // image load, skips the refresh.
        if (tracker.sessionInfo.setPreview(previewGeneration, items)) {
            super.run();
        }
    }
}
