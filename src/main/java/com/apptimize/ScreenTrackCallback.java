/*
 * Same flow as the popup callback but for the whole activity, using its root view from
 * ActivityViews. Hooks are turned off before tracked-view paths are reported and turned on before
 * plain paths are reported.
 */
package com.apptimize;

import android.app.Activity;

class ScreenTrackCallback extends ActivityLifecycleCallback {
    final ActivityViewTracker outer;

    ScreenTrackCallback(ActivityViewTracker tracker) {
        super();
        outer = tracker;
    }

    @Override
    public void onActivity(Activity activity) {
        if (outer.shouldTrack(activity)) {
            HookManager.deactivateHooks();
            outer.reporter.reportPaths(outer.getOrCreateActivityView(activity).getPaths());
            outer.setCurrentView(outer.getOrCreateActivityView(activity), ActivityViews.getRootView(activity));
            // Debug mode turns hooks back on and falls back to plain paths with no current view,
            // ending in the same state as the untracked branch.
            if (ActivityViewTracker.debugMode) {
                HookManager.activateHooks();
                outer.reporter.reportPaths(outer.getActivityPaths(activity));
                outer.setCurrentView(null, ActivityViews.getRootView(activity));
            }
        } else {
            HookManager.activateHooks();
            outer.reporter.reportPaths(outer.getActivityPaths(activity));
            outer.setCurrentView(null, ActivityViews.getRootView(activity));
        }
    }
}
