/*
 * Routes session callbacks to the ActivityViewTracker. Session events go to its snapshot session
 * and context payloads to its bitmap loader. Message and WYSIWYG payloads are wrapped as tasks for
 * its event queue.
 */
package com.apptimize;

import org.json.JSONObject;

class SessionListener implements SessionCallbacks {

    SessionListener(final ActivityViewTracker tracker) {
        super();
        this.tracker = tracker;
    }

    @Override
    public void onFinish() {
        // The tracker is reset before the session is finished.
        tracker.reset();
        tracker.snapshotSession.finish();
    }

    @Override
    public void onSuspend() {
        tracker.snapshotSession.suspend();
    }

    @Override
    public void onReset(JSONObject payload) {
        tracker.reset();
    }

    @Override
    public void onSnapshot(JSONObject payload) {
        tracker.snapshotSession.handle(payload);
    }

    @Override
    public void onContext(JSONObject payload) {
        tracker.bitmapLoader.handleBitmapJson(payload);
    }

    @Override
    public void onClear(JSONObject payload) {
        tracker.snapshotSession.clear();
    }

    @Override
    public void onMessage(JSONObject payload) {
        // Uses schedule here but execute for WYSIWYG data, so the two payload kinds enter the
        // queue through different calls.
        tracker.eventQueue.schedule(new MessageTask(this, payload));
    }

    @Override
    public void onWysiwygData(JSONObject payload) {
        tracker.eventQueue.execute(new WysiwygDataCallback(this, payload));
    }

    final ActivityViewTracker tracker;
}
