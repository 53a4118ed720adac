package com.apptimize;

import android.content.Context;

import java.lang.reflect.Method;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

// Stand-in for the device's hook runtime: the hook layer loaded from a jar (its hook class). It patches
// nothing; it keeps the methods HookManager asks it to hook, so that HookManager's own code (self-test,
// interceptor registry, dispatch through onHookedCall) can run on a host without the runtime.
class JarHookDelegate implements HookDelegate {
    private final Class<?> hookClass;
    final Set<Method> hooked = Collections.synchronizedSet(new HashSet<Method>());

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
        hooked.add(target);
    }

    @Override
    public void unhook(Method target) {
        hooked.remove(target);
    }
}
