/*
 * Captures the key and value at construction and writes them with putBoolean when PreferenceStore
 * applies the edit.
 */
package com.apptimize;

import android.content.SharedPreferences;

// The putBoolean edit of PreferenceStore.
class PrefsBooleanWriter implements PreferenceEditor {

    PrefsBooleanWriter(final PreferenceStore outer_, final String key_, final boolean value_) {
        key = key_;
        value = value_;
    }

    @Override
    public void apply(final SharedPreferences preferences, final SharedPreferences.Editor editor) {
        // This only stages the value on the editor, and nothing reaches storage until that editor
        // is committed or applied by the caller.
        editor.putBoolean(key, value);
    }

    final boolean value;
    final String key;
}
