/*
 * Logs at debug level. The new Throwable is never thrown; it is only passed along to capture the
 * stack at the point where trace is called.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Logs, with the caller's stack, which setter of a tracked property the app called (DebugSwitches.hookTracing).
class HookTracer {
    private static final String TAG = HookTracer.class.getSimpleName();

    static void trace(ViewBinding binding, Method setter) {
        Logger.debug(TAG, "Property " + binding.getPropertyName() + " set through " + setter, new Throwable());
    }
}
