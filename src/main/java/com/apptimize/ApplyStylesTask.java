package com.apptimize;

class ApplyStylesTask extends Task {
    final StylesRefreshTask parent;

    ApplyStylesTask(StylesRefreshTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        boolean dbgBrk = ActivityViewTracker.debugMode;
        for (RootNode r: parent.this$0.getAllViews()) {
            r.applyStyles(parent.this$0.sessionInfo);
            if (dbgBrk) {
                break;
            }
        }
    }
}
