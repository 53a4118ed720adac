/*
 * Static helpers only; getValue reads Apptimize.session afresh on each call.
 */
package com.apptimize;

// Reads a declared variable: its name, and its value now (what the session's experiments set under its
// name, else its default).
class VarAccessor {
    static String getName(ApptimizeVar var) {
        return var.name;
    }

    static Object getValue(ApptimizeVar var) {
        ApptimizeSession session = Apptimize.session;
        ExperimentSnapshot snapshot = session == null ? null : session.getExperimentSnapshot();
        Variant set = snapshot == null ? null : snapshot.getVariablesByName().get(var.name);
        // Each missing link (no session, no snapshot, or no variant under that name) yields the
        // default. A variant holding null returns null, not the default.
        return set != null ? set.getValue() : var.defaultValue;
    }
}
