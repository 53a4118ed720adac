/*
 * When run for an activity, removes the popup from the tracker's view cache and then ends the
 * tracker's session.
 */
package com.apptimize;

import android.app.Activity;

class PopupRemoveCallback extends ActivityLifecycleCallback {
    final Popup popup;
    final ActivityViewTracker outer;

    PopupRemoveCallback(ActivityViewTracker tracker, Popup popup) {
        super();
        outer = tracker;
        this.popup = popup;
    }

    @Override
    public void onActivity(Activity activity) {
        outer.viewCache.remove(popup);
        outer.endSession();
    }
}
