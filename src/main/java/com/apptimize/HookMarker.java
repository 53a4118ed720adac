/*
 * Resets HookManager's two flags on class load and lets callers set foundOther after ensuring
 * hooks.
 */
package com.apptimize;

class HookMarker {
    static {
        HookManager.found = false;
        HookManager.foundOther = false;
    }

    private HookMarker() {
        super();
    }

    static void markTainted(String reason) {
        HookManager.ensureHooked();
        HookManager.foundOther = true;
    }
}
