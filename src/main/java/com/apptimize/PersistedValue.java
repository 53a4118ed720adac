/*
 * key names where the value is saved, get produces it and may throw JSONException, and set puts a
 * loaded value back.
 */
package com.apptimize;

import org.json.JSONException;

// A value SettingsPersister saves under its key and sets again on load (null when nothing is saved).
interface PersistedValue<T> {
    String key();

    T get() throws JSONException;

    void set(T value);

    boolean isEmpty();
}
