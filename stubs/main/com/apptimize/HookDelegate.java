/*
 * Declares the calls only; JarHookDelegate is the implementation shown.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

// Stand-in for the device's hook runtime: what HookManager asks of its loaded hook layer.
interface HookDelegate {
    boolean isReady();

    boolean initialize(Context context, boolean isEligible);

    boolean complete();

    void release();

    String getStatusDetail();

    void hook(Method target, int paramCount, boolean clearLocals);

    void unhook(Method target);
}
