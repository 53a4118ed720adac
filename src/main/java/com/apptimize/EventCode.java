/*
 * Codes that ErrorReporter logs and forwards to the app's EventReportingCallback.
 */
package com.apptimize;

// Events the library reports about itself.
public enum EventCode {
    CACHE_KEY,
    LOAD_BLOCKED,
    LATEST_RESPONSE,
    DEBUGGABLE_CERTIFICATE,
    CONTAINER_VIEW_BOUND,
    CHECKSUM_MISMATCH
}
