/*
 * Names the server environments and derives, from the constant alone, the strings recorded with
 * each experiment state.
 */
package com.apptimize;

import java.util.Locale;
import java.util.concurrent.Executor;

// The server environment the library works against; each keeps its own tracking database.
public enum Environment {
    DEFAULT,
    ALTERNATE;

    // The metadata schema recorded with each experiment state.
    String getSchema() {
        // Locale.US keeps the lower-casing the same on every device locale, e.g. ALTERNATE gives
        // "alternate".
        return name().toLowerCase(Locale.US);
    }

    // The cloud recorded with each experiment state.
    String getCloud() {
        // Only ALTERNATE maps to "alternate"; DEFAULT gives "primary".
        return this == ALTERNATE ? "alternate" : "primary";
    }

    void execute(Executor executor, Task task) {
        executor.execute(task);
    }
}
