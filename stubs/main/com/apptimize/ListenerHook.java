/*
 * The constructor ignores its tracker.
 */
package com.apptimize;

// Stand-in for the device's hook runtime: the hooks on views' listener setters for the view tracker.
class ListenerHook {
    ListenerHook(ViewTracker tracker) {
    }
}
