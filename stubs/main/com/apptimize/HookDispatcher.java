/*
 * The constructor ignores its class loader.
 */
package com.apptimize;

// Stand-in for the device's hook runtime: where LifecycleHost hands the runtime's hooked-call events. It
// passes each to HookManager's own dispatch (onHookedCall), as the runtime's callback would.
class HookDispatcher {
    HookDispatcher(ClassLoader loader) {
    }

    void handle(HookEvent event) {
        HookManager.onHookedCall(event.target, event.method, event.result, event.args);
    }
}
