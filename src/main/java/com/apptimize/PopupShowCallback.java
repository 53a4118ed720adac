/*
 * When a popup shows in an activity the tracker follows, reports the paths of its tracked popup
 * view and makes that view current. Otherwise it reports the popup's plain paths and clears the
 * current view.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

class PopupShowCallback extends ActivityLifecycleCallback {
    final Popup popup;
    final View root;
    final ActivityViewTracker outer;

    PopupShowCallback(ActivityViewTracker tracker, Popup popup, View view) {
        super();
        outer = tracker;
        this.popup = popup;
        root = view;
    }

    @Override
    public void onActivity(Activity activity) {
        if (outer.shouldTrack(activity)) {
            outer.reporter.reportPaths(outer.getOrCreatePopupView(activity, popup, root).getPaths());
            outer.setCurrentView(outer.getOrCreatePopupView(activity, popup, root), root);
            // Debug mode replaces the tracked view right away: plain paths are reported and the
            // current view is cleared, just as in the untracked branch.
            if (ActivityViewTracker.debugMode) {
                outer.reporter.reportPaths(outer.getPopupPaths(activity, popup));
                outer.setCurrentView(null, root);
            }
        } else {
            outer.reporter.reportPaths(outer.getPopupPaths(activity, popup));
            outer.setCurrentView(null, root);
        }
    }
}
