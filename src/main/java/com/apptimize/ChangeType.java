/*
 * Two kinds of snapshot change that StateManager can report.
 */
package com.apptimize;

// How StateManager's snapshot changed: evaluated here, or restored from another process's state.
enum ChangeType {
    UPDATED,
    RESTORED
}
