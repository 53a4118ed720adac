/*
 * Pairs a PersistedValue with the Deserializer for its saved text; the constructor sets only the
 * descriptor and leaves parser null until it is assigned.
 */
package com.apptimize;

// A value registered with SettingsPersister and the parser that reads its saved text back.
final class PersistedEntry<T> {
    PersistedValue<T> descriptor;
    Deserializer<T> parser;

    PersistedEntry(PersistedValue<T> descriptor) {
        this.descriptor = descriptor;
    }
}
