/*
 * Holds one session's shared state behind the object's own lock, and setCurrentConfig is the only
 * method that notifies listeners. It does so after releasing that lock, while the other methods
 * just read or replace a single field under it.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;

// The tracker's session: the paths of the screen now shown, the change items seen on screen, the
// editor's capture config with its delay and label; listeners hear when the config changes.
class TrackingSession {
    private static final String TAG = TrackingSession.class.getSimpleName();

    /**
     * Copy-on-write, so setCurrentConfig can iterate without the lock while other threads add
     * listeners.
     */
    private final List<SessionStateListener> listeners = new CopyOnWriteArrayList<SessionStateListener>();
    private final Set<Object> seen = new HashSet<Object>();
    private List<MapWrapper> currentPaths = new ArrayList<MapWrapper>();
    private JSONObject currentConfig;
    private Long delay;
    private String label;

    void addListener(SessionStateListener listener) {
        listeners.add(listener);
    }

    synchronized JSONObject getCurrentConfig() {
        return currentConfig;
    }

    void setCurrentConfig(JSONObject config) {
        synchronized (this) {
            currentConfig = config;
        }
        // Listeners run outside the lock and after the new config is stored, so a listener calling
        // getCurrentConfig sees it, and other threads' getters are not held up by a slow listener.
        for (SessionStateListener listener : listeners) {
            listener.onStateChanged();
        }
    }

    synchronized void reportPaths(List<MapWrapper> paths) {
        // Copied, so later changes to the caller's list do not alter the stored paths.
        currentPaths = new ArrayList<MapWrapper>(paths);
    }

    synchronized List<MapWrapper> getCurrentPaths() {
        return currentPaths;
    }

    // the screen with these paths is no longer shown
    synchronized void release(List paths) {
        // Lists are compared element by element: a release of an older screen's paths, e.g. [A]
        // after [B] was reported, leaves [B] in place.
        if (currentPaths.equals(paths)) {
            currentPaths = new ArrayList<MapWrapper>();
        }
    }

    // the object with these paths is gone for good
    void discard(List paths) {
        release(paths);
    }

    synchronized void record(Object event) {
        // Set.add returns false for an event already seen, so each event is logged once.
        if (seen.add(event)) {
            Logger.debug(TAG, "Seen on screen: " + event);
        }
    }

    synchronized void setDelay(Long delay) {
        this.delay = delay;
    }

    synchronized Long getDelay() {
        return delay;
    }

    synchronized void setLabel(String label) {
        this.label = label;
    }

    synchronized String getLabel() {
        return label;
    }
}
