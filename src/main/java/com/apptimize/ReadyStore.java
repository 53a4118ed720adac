/*
 * Follows the same pattern as QueueStore, but for reads: the constructor opens the database and
 * begins a transaction, all reads share that db inside the one transaction, and end must be called
 * once for each instance.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

// A read session on the initialized tracking database, in one transaction.
final class ReadyStore implements StoreHandle {
    private final TrackingDatabaseHelper helper;
    private final SQLiteDatabase db;

    ReadyStore(TrackingDatabaseHelper helper) {
        this.helper = helper;
        this.db = helper.openDatabase();
        db.beginTransaction();
    }

    @Override
    public List<JSONObject> readEvents() {
        return helper.readPayloads(db);
    }

    @Override
    public int count() {
        return helper.countRecords(db);
    }

    @Override
    public String get(String key) {
        return helper.readValue(db, key);
    }

    @Override
    public void setSuccessful() {
        // Marking success only decides how the transaction ends, since nothing in this session
        // writes.
        db.setTransactionSuccessful();
    }

    @Override
    public void end() {
        db.endTransaction();
    }
}
