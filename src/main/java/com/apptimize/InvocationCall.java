/*
 * Captures a hooked call's method, target, arguments and result so it can be run later as a
 * Callable. call forwards them to HookManager.dispatch and returns whatever dispatch returns.
 */
package com.apptimize;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

// A hooked call handed to HookManager's dispatch (onHookedCall runs it guarded).
class InvocationCall implements Callable<Object> {
    private final Method method;
    private final Object target;
    private final Object[] args;
    private final Object result;

    InvocationCall(Method method, Object target, Object[] args, Object result) {
        this.method = method;
        this.target = target;
        this.args = args;
        this.result = result;
    }

    @Override
    public Object call() {
        // The argument order differs from the constructor's: dispatch takes target, method,
        // result, args.
        return HookManager.dispatch(target, method, result, args);
    }
}
