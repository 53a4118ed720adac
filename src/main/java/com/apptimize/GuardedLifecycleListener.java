/*
 * Wraps a LifecycleListener so that each event reaches the delegate only while the ConfigCache is
 * not disabled. After the delegate runs, the cache is checked again, and DisabledNotifier is told
 * if it is now disabled. A null cache turns the guard off, so every event is forwarded.
 */
package com.apptimize;

import android.app.Activity;

class GuardedLifecycleListener implements LifecycleListener {
    private final ConfigCache guard;
    private final LifecycleListener delegate;

    public GuardedLifecycleListener(ConfigCache configCache, LifecycleListener listener) {
        guard = configCache;
        delegate = listener;
    }

    @Override
    public void onSessionStop() {
        if (guard != null && guard.isDisabled()) {
            return;
        }
        this.delegate.onSessionStop();
        // This second check catches a disable caused by the delegate call itself; if the cache was
        // disabled beforehand, the early return means no notification is sent.
        if (guard != null && guard.isDisabled()) {
            DisabledNotifier.notifyDisabled();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        if (guard != null && guard.isDisabled()) {
            return;
        }
        this.delegate.onActivityResumed(activity);
        if (guard != null && guard.isDisabled()) {
            DisabledNotifier.notifyDisabled();
        }
    }

    @Override
    public void onActivityPaused(Activity activity) {
        if (guard != null && guard.isDisabled()) {
            return;
        }
        this.delegate.onActivityPaused(activity);
        if (guard != null && guard.isDisabled()) {
            DisabledNotifier.notifyDisabled();
        }
    }
}
