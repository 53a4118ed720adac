package com.apptimize;

// The persisted form of AnalyticsManager's GROUP values.
final class StoreRestoreEntry extends StoreSnapshotEntry {
    StoreRestoreEntry(AnalyticsManager manager) {
        super(manager, EventKind.GROUP);
    }
}
