package com.apptimize;

class HookMarker {
    static {
        HookManager.found = false;
        HookManager.foundOther = false;
    }

    private HookMarker() {
        super();
    }

    private static void markTainted(String reason) {
        HookManager.ensureHooked();
        HookManager.foundOther = true;
    }
}
