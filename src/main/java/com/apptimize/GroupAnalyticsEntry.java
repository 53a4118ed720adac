/*
 * Fixes the kind to EventKind.GROUP; everything else comes from AnalyticsEntry.
 */
package com.apptimize;

// The persisted form of AnalyticsManager's GROUP values.
final class GroupAnalyticsEntry extends AnalyticsEntry {
    GroupAnalyticsEntry(AnalyticsManager manager) {
        super(manager, EventKind.GROUP);
    }
}
