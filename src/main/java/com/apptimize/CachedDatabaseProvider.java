/*
 * Lazily creates one TrackingDatabaseHelper from the stored context, environment and executor on
 * the first getDatabase call, and returns that same instance on every later call.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.ThreadPoolExecutor;

/** Thread-safe DatabaseProvider cache implementation. */
final class CachedDatabaseProvider implements DatabaseProvider {

    final Context context;
    final Environment dbType;
    final ThreadPoolExecutor threadPoolExecutor;

    CachedDatabaseProvider(Context context,
                           Environment dbType,
                           ThreadPoolExecutor threadPoolExecutor) {
        this.context = context;
        this.dbType = dbType;
        this.threadPoolExecutor = threadPoolExecutor;
    }

    private TrackingDatabaseHelper database;

    @Override
    public synchronized TrackingDatabaseHelper getDatabase() {
        // The method is synchronized, so concurrent first calls cannot build two helpers, and this
        // null check alone decides when creation happens.
        if (database == null) {
            database = new TrackingDatabaseHelper(context,
                                                  dbType,
                                                  threadPoolExecutor);
        }

        return database;
    }
}
