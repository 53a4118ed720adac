/*
 * Callbacks for a session stopping and for an activity being resumed or paused.
 */
package com.apptimize;

import android.app.Activity;

public interface LifecycleListener {
    void onSessionStop();

    void onActivityResumed(Activity activity);

    void onActivityPaused(Activity activity);
}
