/*
 * Runs inside a preference edit: it reads through preferences and writes through the editor. A
 * UUID is made only when no id is stored, so later runs return the same id. The result reaches the
 * caller through the shared AtomicReference.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicReference;

// Reads the device id from the preferences, first storing a new random one if there is none
// (DeviceInfoUtils.readStoredId runs it under the storage lock).
class StoredIdTask implements PreferenceEditor {
    final AtomicReference<String> storedId;

    StoredIdTask(AtomicReference<String> storedId) {
        this.storedId = storedId;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        String id = preferences.getString(DeviceInfoUtils.STRINGS[46], null);
        if (id == null) {
            id = UUID.randomUUID().toString();
            // Only the new id goes into the editor; storedId is set in both cases.
            editor.putString(DeviceInfoUtils.STRINGS[46], id);
        }
        storedId.set(id);
    }
}
