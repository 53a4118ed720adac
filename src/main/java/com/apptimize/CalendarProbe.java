/*
 * Any call to the hooked method sets HookManager.ready; what it was called with is not looked at.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Hook self-test probe on a framework method (GregorianCalendar, API 21-23): hooks reach framework code.
class CalendarProbe extends MethodInterceptor {
    @Override
    public void intercept(Method method, Object object, Object[] arguments) {
        HookManager.ready = true;
    }
}
