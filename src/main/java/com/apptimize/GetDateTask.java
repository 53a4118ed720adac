/*
 * When run, reads a stored millisecond count from the PreferenceStore's SharedPreferences, wraps
 * it in a Date, and puts the Date in the caller's AtomicReference.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

// Reads one date preference (kept as milliseconds) into the reference, or the default; run under the storage lock.
class GetDateTask extends Task {

    GetDateTask(final PreferenceStore outer_, final Context context_, final String key_, final AtomicReference<Date> result_, final Date defaultValue_) {
        outer = outer_;
        context = context_;
        key = key_;
        result = result_;
        defaultValue = defaultValue_;
    }

    @Override
    public void run() {
        final SharedPreferences preferences = outer.getPreferences(context);
        // contains is checked first so that a missing key gives defaultValue, which may be null,
        // rather than new Date(0). For example, a stored 86400000 gives the Date one day after the
        // epoch.
        result.set(preferences.contains(key) ? new Date(preferences.getLong(key, 0)) : defaultValue);
    }

    final PreferenceStore outer;
    final Context context;
    final String key;
    final AtomicReference<Date> result;
    final Date defaultValue;
}
