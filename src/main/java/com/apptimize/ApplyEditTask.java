package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

// Applies one PreferenceEditor to the library's preferences and commits it (run under the storage lock).
class ApplyEditTask extends Task {

    ApplyEditTask(final PreferenceStore outer_, final Context context_, final PreferenceEditor editor_) {
        outer = outer_;
        context = context_;
        editor = editor_;
    }

    @Override
    public void run() {
        final SharedPreferences preferences = outer.getPreferences(context);
        final SharedPreferences.Editor edit = preferences.edit();
        editor.apply(preferences, edit);
        edit.commit();
    }

    final PreferenceStore outer;
    final Context context;
    final PreferenceEditor editor;
}
