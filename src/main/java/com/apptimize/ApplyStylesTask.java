/*
 * Walks every root node of the parent's tracker and applies its styles with the tracker's session
 * info.
 */
package com.apptimize;

class ApplyStylesTask extends Task {
    final StylesRefreshTask parent;

    ApplyStylesTask(StylesRefreshTask parent) {
        this.parent = parent;
    }

    @Override
    public void run() {
        // When ActivityViewTracker.debugMode is set, only the first root is styled before the loop
        // stops.
        boolean dbgBrk = ActivityViewTracker.debugMode;
        for (RootNode r: parent.tracker.getAllViews()) {
            r.applyStyles(parent.tracker.sessionInfo);
            if (dbgBrk) {
                break;
            }
        }
    }
}
