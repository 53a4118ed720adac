package com.apptimize;

class FxNotifyTask extends Task {
    final StylesRefreshTask parent;

    FxNotifyTask(StylesRefreshTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        boolean dbgBrk = ActivityViewTracker.debugMode;
        for (RootNode r: parent.tracker.getAllViews()) {
            r.applyStyles(parent.tracker.sessionInfo);
            if (dbgBrk) {
                break;
            }
        }
    }
}
