package com.apptimize;

// Has the view dispatcher re-apply the session state to every tracked root (ApplyStylesTask).
class StylesRefreshTask extends Task {
    final ActivityViewTracker this$0;

    StylesRefreshTask(ActivityViewTracker tracker) {
        this$0 = tracker;
    }

    @Override
    public void run() {
        this$0.eventQueue.post(new ApplyStylesTask(this));
    }
}
