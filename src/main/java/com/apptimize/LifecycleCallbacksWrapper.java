/*
 * Registered with Android's Application as its activity lifecycle callbacks. It fans out the
 * created, started, resumed, paused and stopped events to every ActivityListener in the host's
 * list, in list order. Save-instance-state and destroyed events are not forwarded, and the
 * saved-state bundle is dropped.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.os.Bundle;

// LifecycleHost's activity lifecycle callbacks: passes each one on to the host's listeners.
class LifecycleCallbacksWrapper implements Application.ActivityLifecycleCallbacks {
    /**
     * Kept so that each callback reads the host's current listener list.
     */
    final LifecycleHost host;

    LifecycleCallbacksWrapper(LifecycleHost host, Object unused) {
        this.host = host;
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
        // The list is read anew at each event, so a listener added later still receives all events
        // from then on.
        for (ActivityListener listener : host.listeners) {
            listener.onActivityCreated(activity);
        }
    }

    @Override
    public void onActivityStarted(Activity activity) {
        for (ActivityListener listener : host.listeners) {
            listener.onActivityStarted(activity);
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        for (ActivityListener listener : host.listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        for (ActivityListener listener : host.listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    public void onActivityStopped(Activity activity) {
        for (ActivityListener listener : host.listeners) {
            listener.onActivityStopped(activity);
        }
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }
}
