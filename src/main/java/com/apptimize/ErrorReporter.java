/*
 * Routes the library's errors and events. Error codes and failures are only logged. Event codes
 * are logged at info level and then forwarded to the app's callback when one was given. post, log
 * and submit wrap a payload as a one-entry map under "payload" before forwarding it.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.Map;

// Logs the library's errors and passes its events on to the app's EventReportingCallback, if it gave one.
public class ErrorReporter implements EventTracking.EventReportingCallback {
    private static final String TAG = ErrorReporter.class.getSimpleName();
    private final EventTracking.EventReportingCallback appCallback;

    ErrorReporter(EventTracking.EventReportingCallback appCallback) {
        this.appCallback = appCallback;
    }

    void report(ErrorCode code, Object detail) {
        // Logs "CODE: detail", or the code alone when detail is null. Error codes never reach the
        // app callback.
        Logger.warn(TAG, code + (detail == null ? "" : ": " + detail));
    }

    void report(ErrorCode code) {
        report(code, null);
    }

    void record(ErrorCode code) {
        // Same as report(code): only a warning log.
        report(code, null);
    }

    void reportFailure(String category, String message, String detail) {
        Logger.error(TAG, category + ": " + message + "\n" + detail);
    }

    void post(EventCode code, Object payload) {
        Map<Object, Object> data = new HashMap<Object, Object>();
        // String.valueOf turns a null payload into "null", so the map always holds the entry.
        data.put("payload", String.valueOf(payload));
        report(code, data);
    }

    void log(EventCode code, Object payload) {
        post(code, payload);
    }

    void report(EventCode code) {
        reportWithoutData(code);
    }

    @Override
    public void report(EventCode code, Map<Object, Object> data) {
        Logger.info(TAG, code + " " + data);
        // A null callback means the app gave none, and the event is then only logged.
        if (appCallback != null) {
            appCallback.report(code, data);
        }
    }

    @Override
    public void reportWithoutData(EventCode code) {
        Logger.info(TAG, code.toString());
        if (appCallback != null) {
            appCallback.reportWithoutData(code);
        }
    }

    // Reports a library event with its payload (AppEventDispatcher's eventSink).
    void submit(EventCode code, Object payload) {
        post(code, payload);
    }
}
