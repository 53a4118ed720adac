/*
 * Returns an immutable one-element set, so callers cannot add kinds to it.
 */
package com.apptimize;

import java.util.Collections;
import java.util.Set;

// The kinds of experiment variables whose names the editor is sent (plain named values).
class TrackableVars {
    static Set<String> get() {
        return Collections.singleton(Variant.KIND_VARIABLE);
    }
}
