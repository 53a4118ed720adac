/*
 * When run, reads the String at key from the PreferenceStore's SharedPreferences into the caller's
 * AtomicReference, which the caller reads after the task has run.
 */
package com.apptimize;

import android.content.Context;

import java.util.concurrent.atomic.AtomicReference;

// Reads one String preference into the reference (the default where it is not set); run under the storage lock.
class GetStringTask extends Task {

    GetStringTask(final PreferenceStore outer_, final AtomicReference<String> result_, final Context context_, final String key_, final String defaultValue_) {
        outer = outer_;
        result = result_;
        context = context_;
        key = key_;
        defaultValue = defaultValue_;
    }

    @Override
    public void run() {
        // getString returns defaultValue, possibly null, for a missing key. A value of another
        // type stored under the key makes SharedPreferences throw ClassCastException.
        result.set(outer.getPreferences(context).getString(key, defaultValue));
    }

    final PreferenceStore outer;
    final AtomicReference<String> result;
    final Context context;
    final String key;
    final String defaultValue;
}
