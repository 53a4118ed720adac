/*
 * Built once at start-up and handed to the library's parts: it holds the app's context, key and
 * options and gives out the manager, error reporter, environment and clock. The timestamps and
 * screenshot settings are made on first use under the object's lock. The session is attached later
 * and must be set before getSessionInfo is called.
 */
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

    /**
     * This getter and the others down to getWatchdog all return the same manager, typed as
     * TaskCoordinator.
     */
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

    /**
     * Every getter from here to getEventReportingCallback returns the same reporter, so that
     * reporter is also an EventTracking.EventReportingCallback.
     */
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

    // Makes the library's debounced tasks (SettingsPersister's delayed save) on the scheduler thread.
    Debouncer.Scheduler taskScheduler() {
        // Each call makes a new Scheduler on the shared scheduler pool.
        return new Debouncer.Scheduler(ThreadPools.scheduler);
    }

    private Timestamps timestamps;

    // The clock readings events are stamped with; the start time is taken on first use (EventSender's start).
    synchronized Timestamps timestamps() {
        // Synchronized and null-checked, so every caller shares one Timestamps and its start time.
        if (timestamps == null) {
            timestamps = new Timestamps(clock);
        }
        return timestamps;
    }

    // The session the start made (set by Apptimize.setup); the debug log reads its info.
    ApptimizeSession session;

    /**
     * Reads session directly, so it throws NullPointerException if called before the session is
     * set.
     */
    SessionState getSessionInfo() {
        return session.getSessionInfo();
    }

    private ScreenCapture shotConfig;

    // the screenshot settings of the view tracker's capture session (made on first use)
    synchronized ScreenCapture getShotConfig() {
        // As with timestamps, one ScreenCapture is made on the first call and then shared.
        if (shotConfig == null) {
            shotConfig = new ScreenCapture();
        }
        return shotConfig;
    }
}
