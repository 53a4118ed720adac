/*
 * Implementations stage changes on the given Editor, and the SharedPreferences is passed as well
 * for edits that need the values already stored.
 */
package com.apptimize;

import android.content.SharedPreferences;

// One edit of the library's preferences, applied by PreferenceStore under the storage lock.
interface PreferenceEditor {
    void apply(SharedPreferences preferences, SharedPreferences.Editor editor);
}
