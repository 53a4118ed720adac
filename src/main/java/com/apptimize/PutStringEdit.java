/*
 * Captures a key and a String value, and on apply stages them on the given SharedPreferences
 * editor; the editor is not committed here.
 */
package com.apptimize;

import android.content.SharedPreferences;

class PutStringEdit implements PreferenceEditor {

    PutStringEdit(final PreferenceStore outer_, final String key_, final String value_) {
        super();
        outer = outer_;
        key = key_;
        value = value_;
    }

    @Override
    public void apply(final SharedPreferences preferences, final SharedPreferences.Editor editor) {
        editor.putString(key, value);
    }

    final PreferenceStore outer;
    final String value;
    final String key;
}
