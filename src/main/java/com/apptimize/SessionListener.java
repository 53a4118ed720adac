package com.apptimize;

import org.json.JSONObject;

class SessionListener implements SessionCallbacks {

    SessionListener(final ActivityViewTracker outer_) {
        super();
        outer = outer_;
    }

    @Override
    public void onFinish() {
        outer.reset();
        outer.snapshotSession.finish();
    }

    @Override
    public void onSuspend() {
        outer.snapshotSession.suspend();
    }

    @Override
    public void onReset(JSONObject payload) {
        outer.reset();
    }

    @Override
    public void onSnapshot(JSONObject payload) {
        outer.snapshotSession.handle(payload);
    }

    @Override
    public void onContext(JSONObject payload) {
        outer.bitmapLoader.handleBitmapJson(payload);
    }

    @Override
    public void onClear(JSONObject payload) {
        outer.snapshotSession.clear();
    }

    @Override
    public void onMessage(JSONObject payload) {
        outer.eventQueue.schedule(new MessageTask(this, payload));
    }

    @Override
    public void onWysiwygData(JSONObject payload) {
        outer.eventQueue.execute(new WysiwygDataCallback(this, payload));
    }

    final ActivityViewTracker outer;
}
