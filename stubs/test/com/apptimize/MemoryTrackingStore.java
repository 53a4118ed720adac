/*
 * Writes land in the maps at once: the transaction and commit calls do nothing, so nothing is ever
 * rolled back, and getDatabase gives null. Both create methods return this same object.
 */
package com.apptimize;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

// Test stand-in for the tracking database, whose file name TrackingDatabaseHelper hides: the stored events
// (by id) and settings in memory, behind the store types its callers open. `opened` counts the sessions.
class MemoryTrackingStore implements DatabaseProvider, TrackingStore, StoreHandle, QueueProvider {
    final Map<Long, JSONObject> events = new LinkedHashMap<Long, JSONObject>();
    final Map<String, String> settings = new HashMap<String, String>();
    int opened;

    public TrackingDatabaseHelper getDatabase() { return null; }
    public TrackingStore getStore() { return this; }
    public TrackingStore database() { return this; }
    public void rebuild() { }
    public synchronized StoreHandle createDataStore() { opened++; return this; }
    public synchronized QueueProvider createQueue() { opened++; return this; }

    public synchronized List<JSONObject> readEvents() { return new ArrayList<JSONObject>(events.values()); }
    public synchronized int count() { return events.size(); }
    public synchronized String get(String key) { return settings.get(key); }

    public synchronized void insertAll(List<Counters> records) {
        for (Counters record : records) {
            events.put(record.id, record.toJson());
        }
    }

    public synchronized void delete(List<JSONObject> posted) {
        for (JSONObject event : posted) {
            events.remove(Counters.idOf(event));
        }
    }

    public synchronized void put(String key, String value) { settings.put(key, value); }
    public synchronized void remove(String key) { settings.remove(key); }
    public void setSuccessful() { }
    public void end() { }
    public void setTransactionSuccessful() { }
    public void endTransaction() { }
    public void commit() { }
    public void close() { }
}
