/*
 * Base with empty lifecycle hooks, so each subclass overrides only the callbacks it uses and
 * ignores the rest.
 */
package com.apptimize;

import android.app.Activity;

// Told of the app's activities by LifecycleHost (on the main thread); a listener overrides what it needs.
abstract class ActivityListener {
    void onActivityCreated(Activity activity) {
    }

    void onActivityStarted(Activity activity) {
    }

    void onActivityResumed(Activity activity) {
    }

    void onActivityPaused(Activity activity) {
    }

    void onActivityStopped(Activity activity) {
    }
}
