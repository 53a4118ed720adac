/*
 * Codes passed to ErrorReporter.report, which logs each one as a warning together with any detail.
 */
package com.apptimize;

// Errors the library reports through its ErrorReporter.
public enum ErrorCode {
    STORAGE_FAILURE,
    STORAGE_LOCK_FAILED,
    VALUE_MISMATCH,
    SERIALIZATION_FAILED,
    NOT_SERVICE_PROCESS,
    MISSING_STORED_VALUE,
    EMPTY_REQUEST_BODY,
    DUPLICATE_NAME,
    START_FAILURE
}
