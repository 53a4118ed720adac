/*
 * When run, reads the boolean at key from the PreferenceStore's SharedPreferences and stores it in
 * the caller's AtomicReference. The caller reads the result from that reference after the task has
 * run.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

// Reads one boolean preference into the reference (the default where it is not set); run under the storage lock.
class GetBooleanTask extends Task {

    GetBooleanTask(final PreferenceStore outer_, final AtomicReference<Boolean> result_, final Context context_, final String key_, final boolean defaultValue_) {
        outer = outer_;
        result = result_;
        context = context_;
        key = key_;
        defaultValue = defaultValue_;
    }

    @Override
    public void run() {
        // getBoolean returns defaultValue for a missing key. A value of another type stored under
        // the key makes SharedPreferences throw ClassCastException.
        result.set(outer.getPreferences(context).getBoolean(key, defaultValue));
    }

    final PreferenceStore outer;
    final AtomicReference<Boolean> result;
    final Context context;
    final String key;
    final boolean defaultValue;
}
