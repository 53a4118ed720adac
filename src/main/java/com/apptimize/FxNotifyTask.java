package com.apptimize;

class FxNotifyTask extends Task {
    final StylesRefreshTask parent;

    FxNotifyTask(StylesRefreshTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        boolean dbgBrk = ActivityViewTracker.debugMode;
        for (RootNode r: parent.this$0.getRootNodes()) {
            r.applyStyles(parent.this$0.currentStyles);
            if (dbgBrk) {
                break;
            }
        }
    }
}
