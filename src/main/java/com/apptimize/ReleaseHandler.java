/*
 * Called once for each released object, with the object passed exactly as the hook received it.
 */
package com.apptimize;

// Told of each object a hooked release method was called on (ReleaseInterceptor).
interface ReleaseHandler {
    void release(Object object);
}
