/*
 * Implements StoreHandle with empty answers: a new empty list of events, a count of zero and null
 * for every key, while committing and ending do nothing.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONObject;

// A read session while the tracking database is still being made in the background: it holds nothing
// yet, so every read is empty and nothing waits on the disk.
final class PendingStore implements StoreHandle {
    PendingStore(TrackingDatabaseHelper helper) {
    }

    @Override
    public List<JSONObject> readEvents() {
        // A fresh list is returned on each call, so a caller that adds to it does not change later
        // reads.
        return new ArrayList<JSONObject>();
    }

    @Override
    public int count() {
        return 0;
    }

    @Override
    public String get(String key) {
        // Every key reads as null, the same as a key that was never written.
        return null;
    }

    @Override
    public void setSuccessful() {
    }

    @Override
    public void end() {
    }
}
