/*
 * Opens the preferences through the PreferenceStore and lets the editor write into a fresh Editor
 * while reading the current values, then commits the result.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

// Applies one PreferenceEditor to the library's preferences and commits it (run under the storage lock).
class ApplyEditTask extends Task {

    ApplyEditTask(final PreferenceStore store, final Context context, final PreferenceEditor editor) {
        this.store = store;
        this.context = context;
        this.editor = editor;
    }

    @Override
    public void run() {
        final SharedPreferences preferences = store.getPreferences(context);
        final SharedPreferences.Editor edit = preferences.edit();
        editor.apply(preferences, edit);
        // commit() writes synchronously and returns once the values are stored, unlike apply().
        edit.commit();
    }

    final PreferenceStore store;
    final Context context;
    final PreferenceEditor editor;
}
