/*
 * Keys EventStore's EnumMap. The declaration order is the order in which EventQuery.current lists
 * the kinds, so on a shared name DEFAULT's value overrides GROUP's when they are merged.
 */
package com.apptimize;

// The kinds of values AnalyticsManager keeps, one map each.
enum EventKind {
    GROUP,
    DEFAULT
}
