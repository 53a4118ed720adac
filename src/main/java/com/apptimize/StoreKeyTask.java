/*
 * Writes only through the editor and never reads preferences; the key string is stored as given.
 */
package com.apptimize;

import android.content.SharedPreferences;

// Stores the app key in the preferences (DeviceInfoUtils.storeKey; read back by getStoredKey).
class StoreKeyTask implements PreferenceEditor {
    final String key;

    StoreKeyTask(String key) {
        this.key = key;
    }

    @Override
    public void apply(SharedPreferences preferences, SharedPreferences.Editor editor) {
        editor.putString(DeviceInfoUtils.STRINGS[0], key);
    }
}
