/*
 * Sets HookManager.found on any intercepted call, ignoring method, target and arguments; this
 * class never clears it.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Hook self-test probe on the marker method (HookMarker.markTainted): a hooked call reached it.
class CallProbe extends MethodInterceptor {
    @Override
    public void intercept(Method method, Object object, Object[] arguments) {
        HookManager.found = true;
    }
}
