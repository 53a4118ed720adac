/*
 * When run, reads the long at key from the PreferenceStore's SharedPreferences into the caller's
 * AtomicReference, which the caller reads after the task has run.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

// Reads one long preference into the reference (the default where it is not set); run under the storage lock.
class GetLongTask extends Task {

    GetLongTask(final PreferenceStore outer_, final AtomicReference<Long> result_, final Context context_, final String key_, final long defaultValue_) {
        outer = outer_;
        result = result_;
        context = context_;
        key = key_;
        defaultValue = defaultValue_;
    }

    @Override
    public void run() {
        // getLong returns defaultValue for a missing key. A value of another type stored under the
        // key makes SharedPreferences throw ClassCastException.
        result.set(outer.getPreferences(context).getLong(key, defaultValue));
    }

    final PreferenceStore outer;
    final AtomicReference<Long> result;
    final Context context;
    final String key;
    final long defaultValue;
}
