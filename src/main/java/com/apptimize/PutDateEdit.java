/*
 * Captures the key and date at construction, and applying the edit stages either a remove or a
 * putLong, never a null value.
 */
package com.apptimize;

import android.content.SharedPreferences;

import java.util.Date;

// The putDate edit of PreferenceStore: the date is kept as its milliseconds (a null date removes the key).
class PutDateEdit implements PreferenceEditor {

    PutDateEdit(final PreferenceStore outer_, final String key_, final Date value_) {
        key = key_;
        value = value_;
    }

    @Override
    public void apply(final SharedPreferences preferences, final SharedPreferences.Editor editor) {
        // A null long can't be stored in SharedPreferences, so a null date clears the key instead.
        if (value == null) {
            editor.remove(key);
        } else {
            // getTime gives milliseconds since the epoch, so the epoch itself is stored as 0L.
            editor.putLong(key, value.getTime());
        }
    }

    final Date value;
    final String key;
}
