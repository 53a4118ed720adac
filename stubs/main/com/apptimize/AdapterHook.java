/*
 * Both members ignore their arguments and keep no state.
 */
package com.apptimize;

import android.widget.AdapterView;

// Stand-in for the device's hook runtime: hooks an adapter view so that its targets hear of the item
// views its adapter makes. Without the runtime nothing is hooked.
class AdapterHook {
    AdapterHook(ViewTracker tracker, ConfigProvider config) {
    }

    void attach(AdapterView view, AdapterViewTargets targets) {
    }
}
