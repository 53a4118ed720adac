/*
 * getStatusDetail always gives null, prefersPrimaryJars always false, and initialize ignores its
 * context and eligibility flag.
 */
package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;

// Stand-in for the device's hook runtime: the hook layer loaded from a jar (its hook class). It patches
// nothing and is ready once its hook class is loaded, so that HookManager's own code (self-test,
// interceptor registry, dispatch through onHookedCall) can run on a host without the runtime.
class JarHookDelegate implements HookDelegate {
    private final Class<?> hookClass;

    JarHookDelegate(Class<?> hookClass, ConfigProvider config) {
        this.hookClass = hookClass;
    }

    boolean prefersPrimaryJars() {
        return false;
    }

    @Override
    public boolean isReady() {
        return hookClass != null;
    }

    @Override
    public boolean initialize(Context context, boolean isEligible) {
        return isReady();
    }

    @Override
    public boolean complete() {
        return isReady();
    }

    @Override
    public void release() {
    }

    @Override
    public String getStatusDetail() {
        return null;
    }

    @Override
    public void hook(Method target, int paramCount, boolean clearLocals) {
    }

    @Override
    public void unhook(Method target) {
    }
}
