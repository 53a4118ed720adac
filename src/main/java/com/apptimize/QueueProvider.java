/*
 * Callers write events and key-value pairs, then commit, which marks the transaction successful,
 * and close, which ends it; commit and close simply delegate to setTransactionSuccessful and
 * endTransaction.
 */
package com.apptimize;

import java.util.List;

import org.json.JSONObject;

// A write session on the tracking database: events and settings go in (or out) in one transaction.
interface QueueProvider {
    void insertAll(List<Counters> events);

    void delete(List<JSONObject> events);

    void put(String key, String value);

    void remove(String key);

    void setTransactionSuccessful();

    void endTransaction();

    default void commit() {
        setTransactionSuccessful();
    }

    default void close() {
        endTransaction();
    }
}
