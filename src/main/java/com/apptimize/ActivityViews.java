/*
 * Static helper giving the starting view for a walk of an activity's view hierarchy.
 */
package com.apptimize;

import android.app.Activity;
import android.view.View;

// The views of an activity the tracker starts from.
class ActivityViews {
    // the top view of the activity's window
    static View getRootView(Activity activity) {
        // Reads getWindow(), so the activity must already have a window.
        return activity.getWindow().getDecorView();
    }
}
