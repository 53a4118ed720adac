/*
 * Caches one ExperimentState in memory and keeps it in step with a single key of the tracking
 * database through SnapshotLoader. The constructor loads it. record replaces it and marks it
 * dirty, flush writes it as JSON only when it is dirty, and clear forgets it and writes null at
 * once. record, flush and clear all synchronize on the instance, so they never interleave with
 * each other or with getMostRecentEvent.
 */
package com.apptimize;

import android.database.SQLException;

import org.json.JSONObject;

// Keeps the most recent experiment state of one store (the tracking database StateManager is given): loaded
// when made, recorded in memory and written by flush (at once when writeThrough), removed by clear.
final class EnrollmentEvents {
    private static final String TAG = EnrollmentEvents.class.getSimpleName();
    private static final String KEY = "experimentState";

    private final DatabaseProvider databaseProvider;
    private final ConfigProvider configProvider;
    private final boolean writeThrough;
    private ExperimentState current;
    private boolean dirty;

    EnrollmentEvents(DatabaseProvider databaseProvider, ConfigProvider configProvider, boolean writeThrough) {
        this.databaseProvider = databaseProvider;
        this.configProvider = configProvider;
        this.writeThrough = writeThrough;
        this.current = load();
    }

    /**
     * A missing stored value gives null. Any failure to read or parse is logged and also gives
     * null, so a bad stored state never makes the constructor throw.
     */
    private ExperimentState load() {
        try {
            final String value = SnapshotLoader.read(databaseProvider.database(), KEY);
            return value == null ? null : ExperimentState.fromJson(new JSONObject(value), configProvider);
        } catch (Exception e) {
            Logger.error(TAG, "Cannot read the stored experiment state", e);
            return null;
        }
    }

    synchronized ExperimentState getMostRecentEvent() {
        return current;
    }

    synchronized void record(ExperimentState state) {
        current = state;
        dirty = true;
        // With writeThrough every record is written before it returns; without it, the write waits
        // for an explicit flush.
        if (writeThrough) {
            flush();
        }
    }

    // Writes the recorded state if it is not stored yet.
    synchronized void flush() {
        if (dirty) {
            // A null current state is written as null, the same value clear writes.
            write(current == null ? null : current.toJson().toString());
            // write catches SQLException itself, so dirty is cleared whether or not the write
            // succeeded.
            dirty = false;
        }
    }

    /**
     * Writes at once, whatever writeThrough is.
     */
    synchronized void clear() {
        current = null;
        dirty = false;
        write(null);
    }

    /**
     * Storage failures are logged and reported as STORAGE_FAILURE rather than thrown. Exceptions
     * other than SQLException still propagate.
     */
    private void write(String value) {
        try {
            SnapshotLoader.write(databaseProvider.database(), KEY, value);
        } catch (SQLException e) {
            Logger.error(TAG, "Cannot write the experiment state", e);
            configProvider.getErrorReporter().report(ErrorCode.STORAGE_FAILURE, e);
        }
    }
}
