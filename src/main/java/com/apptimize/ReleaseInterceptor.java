/*
 * Passes each intercepted object to the owner's release method, ignoring the method and its
 * arguments.
 */
package com.apptimize;

import java.lang.reflect.Method;

class ReleaseInterceptor extends MethodInterceptor {
    final ReleaseHandler owner;

    ReleaseInterceptor(ReleaseHandler owner) {
        this.owner = owner;
    }

    @Override
    public void intercept(Method method, Object object, Object[] arguments) {
        owner.release(object);
    }
}
