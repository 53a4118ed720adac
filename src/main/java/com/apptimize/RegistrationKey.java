package com.apptimize;

// The app key the library was last set up with on this device (stored by Apptimize.setup).
class RegistrationKey {
    static String get() {
        PreferenceStore store = PreferenceStore.getInstance();
        // With no PreferenceStore instance yet, or with no stored key, the result is the empty
        // string, never null.
        String key = store == null ? null : DeviceInfoUtils.getStoredKey(store.getContext());
        return key == null ? "" : key;
    }
}
