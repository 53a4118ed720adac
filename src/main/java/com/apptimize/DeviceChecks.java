/*
 * Two static tests that answer from the platform's system state alone.
 */
package com.apptimize;

import android.app.ActivityManager;

// Checks of the device that decide whether the hook runtime may load.
class DeviceChecks {
    // Under a test harness or the UI exerciser, where hooks are not loaded for an ineligible app.
    static boolean isRestrictedEnvironment() {
        return ActivityManager.isRunningInTestHarness() || ActivityManager.isUserAMonkey();
    }

    // The device runs ART (VM version 2 and up), which the hook runtime patches.
    static boolean hasCompatibleRuntime() {
        String version = System.getProperty("java.vm.version");
        // Example: "2.1.0" matches and "1.6.0" does not. A missing property gives false.
        return version != null && version.matches("[2-9]\\..*");
    }
}
