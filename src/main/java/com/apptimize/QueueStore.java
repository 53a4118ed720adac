/*
 * The constructor opens the database and begins a transaction, so each instance is one
 * transaction. Every write goes through the helper on that same db, setTransactionSuccessful marks
 * it good, and endTransaction ends it. endTransaction must be called once for each instance, or
 * the transaction stays open on that connection.
 */
package com.apptimize;

import android.database.sqlite.SQLiteDatabase;

import java.util.List;

import org.json.JSONObject;

// A write session on the tracking database (made now if it is not yet), in one transaction.
final class QueueStore implements QueueProvider {
    private final TrackingDatabaseHelper helper;
    private final SQLiteDatabase db;

    QueueStore(TrackingDatabaseHelper helper) {
        this.helper = helper;
        this.db = helper.openDatabase();
        // The transaction is begun here, so every write made before endTransaction is applied
        // together or not at all.
        db.beginTransaction();
    }

    @Override
    public void insertAll(List<Counters> events) {
        helper.insertRecords(db, events);
    }

    @Override
    public void delete(List<JSONObject> events) {
        helper.deleteRecords(db, events);
    }

    @Override
    public void put(String key, String value) {
        helper.insertKeyValue(db, key, value);
    }

    @Override
    public void remove(String key) {
        helper.runStatement(db, key);
    }

    @Override
    public void setTransactionSuccessful() {
        db.setTransactionSuccessful();
    }

    @Override
    public void endTransaction() {
        // Without an earlier setTransactionSuccessful, SQLite rolls back every write made in this
        // session.
        db.endTransaction();
    }
}
