/*
 * Captures a key and a long value, and on apply stages them on the given SharedPreferences editor;
 * the editor is not committed here.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PutLongEdit implements PreferenceEditor {

    PutLongEdit(final PreferenceStore outer_, final String key_, final long value_) {
        super();
        outer = outer_;
        key = key_;
        value = value_;
    }

    @Override
    public void apply(final SharedPreferences preferences, final SharedPreferences.Editor editor) {
        editor.putLong(key, value);
    }

    final PreferenceStore outer;
    final long value;
    final String key;
}
