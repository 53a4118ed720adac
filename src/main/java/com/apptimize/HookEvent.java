/*
 * Immutable holder, but args keeps the caller's array rather than a copy, so later changes to that
 * array show through.
 */
package com.apptimize;

import java.lang.reflect.Method;

// A hooked call as the hook runtime reports it (EventSink.dispatch): the method, the object it was
// called on, its arguments and its result.
class HookEvent {
    final Method method;
    final Object target;
    final Object[] args;
    final Object result;

    HookEvent(Method method, Object target, Object[] args, Object result) {
        this.method = method;
        this.target = target;
        this.args = args;
        this.result = result;
    }
}
