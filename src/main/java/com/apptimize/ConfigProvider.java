package com.apptimize;

import android.content.Context;

// The library's environment, made by the start and handed to its parts: the app's context, key and
// options, the process manager, the error reporter, the server environment and the clock.
public class ConfigProvider {
    final Context context;
    final String appKey;
    final ApptimizeOptions options;
    private final ErrorReporter errorReporter;
    private final AppTimizeManager manager;
    private final Environment environment;
    private final SyncedClock clock;

    ConfigProvider(Context context, String appKey, ApptimizeOptions options, ErrorReporter errorReporter,
                   AppTimizeManager manager, Environment environment, SyncedClock clock) {
        this.context = context;
        this.appKey = appKey;
        this.options = options;
        this.errorReporter = errorReporter;
        this.manager = manager;
        this.environment = environment;
        this.clock = clock;
    }

    // The process manager: whether the library is enabled, the thread check, the storage-locked
    // executor and the registry of cross-process handlers.
    TaskCoordinator getCoordinator() {
        return manager;
    }

    TaskCoordinator getConfig() {
        return manager;
    }

    TaskCoordinator getOptions() {
        return manager;
    }

    TaskCoordinator environment() {
        return manager;
    }

    TaskCoordinator getThreadChecker() {
        return manager;
    }

    TaskCoordinator getWatchdog() {
        return manager;
    }

    Environment getEnvironment() {
        return environment;
    }

    ApptimizeOptions settings() {
        return options;
    }

    SyncedClock clock() {
        return clock;
    }

    ErrorReporter getErrorReporter() {
        return errorReporter;
    }

    ErrorReporter errorReporter() {
        return errorReporter;
    }

    ErrorReporter errors() {
        return errorReporter;
    }

    ErrorReporter getErrorLog() {
        return errorReporter;
    }

    ErrorReporter getReporter() {
        return errorReporter;
    }

    ErrorReporter getEventReporter() {
        return errorReporter;
    }

    ErrorReporter getEventLog() {
        return errorReporter;
    }

    EventTracking.EventReportingCallback getEventReportingCallback() {
        return errorReporter;
    }
}
