/*
 * Sets HookManager.ready when its hooked method is called; the method, target and arguments are
 * ignored.
 */
package com.apptimize;

import java.lang.reflect.Method;

// Hook self-test probe on a framework method with arguments (GregorianCalendar, API 24+): hooks reach
// framework code.
class CalendarArgsProbe extends MethodInterceptor {
    @Override
    public void intercept(Method method, Object object, Object[] arguments) {
        HookManager.ready = true;
    }
}
