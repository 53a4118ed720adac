/*
 * Keeps an identity set of activities that have started or resumed but not yet stopped, and
 * derives a background flag from it. A resume clears the flag and is forwarded to the listeners. A
 * stop that empties the set sets the flag again and sends onSessionStop.
 */
package com.apptimize;

import android.app.Activity;

import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

// Follows the app's activities (as a LifecycleHost listener) for the session's LifecycleListeners: it passes on
// resumes and pauses, and when the last visible activity stops the app is in the background and the session stops.
class LifecycleTracker extends ActivityListener {
    private final List<LifecycleListener> listeners = new CopyOnWriteArrayList<LifecycleListener>();
    /**
     * Identity semantics count each Activity instance once, even if its class overrides equals or
     * hashCode.
     */
    private final Set<Activity> visible = Collections.newSetFromMap(new IdentityHashMap<Activity, Boolean>());
    /**
     * Volatile so a read from another thread sees the latest value; it starts true, so the app
     * counts as backgrounded until the first resume.
     */
    private volatile boolean inBackground = true;

    void addListener(LifecycleListener listener) {
        listeners.add(listener);
    }

    boolean isInBackground() {
        return inBackground;
    }

    @Override
    void onActivityStarted(Activity activity) {
        visible.add(activity);
    }

    @Override
    void onActivityResumed(Activity activity) {
        visible.add(activity);
        inBackground = false;
        for (LifecycleListener listener : listeners) {
            listener.onActivityResumed(activity);
        }
    }

    @Override
    void onActivityPaused(Activity activity) {
        for (LifecycleListener listener : listeners) {
            listener.onActivityPaused(activity);
        }
    }

    @Override
    void onActivityStopped(Activity activity) {
        // Because remove must succeed, a stop for an unseen activity or a repeated stop never
        // fires onSessionStop. With A and B visible, A stopping leaves B and does nothing; B
        // stopping then empties the set and ends the session.
        if (visible.remove(activity) && visible.isEmpty()) {
            inBackground = true;
            for (LifecycleListener listener : listeners) {
                listener.onSessionStop();
            }
        }
    }
}
