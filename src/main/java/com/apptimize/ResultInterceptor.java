/*
 * Declares one callback for replacing the result of a hooked method; an implementation that
 * returns the given result unchanged leaves the call's outcome as it was.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Replaces the result of a hooked method (HookManager.setResultInterceptor): gets the method, the object
// it was called on and its result, returns the result to use.
interface ResultInterceptor {
    Object intercept(Method method, Object target, Object result);
}
