/*
 * Pairs the entry that failed with its JSONException; toString joins the entry's descriptor key
 * and the exception, so a key "flags" reads as "flags: " followed by the exception text.
 */
package com.apptimize;

import org.json.JSONException;

// What SettingsPersister reports when a value can't be written out: which value, and why.
final class SerializationFailure {
    final PersistedEntry<?> entry;
    final JSONException cause;

    SerializationFailure(SettingsPersister persister, PersistedEntry<?> entry, JSONException cause) {
        this.entry = entry;
        this.cause = cause;
    }

    @Override
    public String toString() {
        return entry.descriptor.key() + ": " + cause;
    }
}
