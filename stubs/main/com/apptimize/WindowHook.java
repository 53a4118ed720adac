/*
 * The constructor ignores its tracker.
 */
package com.apptimize;

// Stand-in for the device's hook runtime: the hooks on windows (popups, dialogs) for the view tracker.
class WindowHook {
    WindowHook(ViewTracker tracker) {
    }
}
