/*
 * Warns through Logger and then calls Apptimize.disable; the warning comes first, so it is logged
 * even if disabling throws.
 */
package com.apptimize;

// Tells the library that the device's config guard has turned it off (GuardedLifecycleListener): the
// session stops its work.
class DisabledNotifier {
    private static final String TAG = DisabledNotifier.class.getSimpleName();

    static void notifyDisabled() {
        Logger.warn(TAG, "the library is disabled on this device");
        Apptimize.disable();
    }
}
