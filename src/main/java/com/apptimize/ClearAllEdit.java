/*
 * A PreferenceEditor that clears the editor it is given when PreferenceStore applies the edit.
 */
package com.apptimize;

import android.content.SharedPreferences;

// The clear edit of PreferenceStore: removes every key.
class ClearAllEdit implements PreferenceEditor {

    ClearAllEdit(final PreferenceStore store) {
    }

    @Override
    public void apply(final SharedPreferences preferences, final SharedPreferences.Editor editor) {
        // clear() only marks the editor, and Android runs a clear before that editor's other puts
        // once it is committed or applied.
        editor.clear();
    }
}
