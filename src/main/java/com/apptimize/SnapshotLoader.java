/*
 * save serializes the snapshot's describe() JSON and writes it under one fixed key. load reads
 * that key back and rebuilds the snapshot part by part: the state, the two variable maps keyed by
 * name and by key, the version map, the id and name sets, and the change items. read and write
 * wrap a single get, or a single put or remove, in a store session that is committed on success
 * and always closed. Both save and load log failures and swallow them, so a broken store costs the
 * snapshot instead of failing the caller.
 */
package com.apptimize;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

// Stores StateManager's last evaluated snapshot in the tracking database and loads it back (in the JSON
// form of ExperimentSnapshot.describe). Its read and write of one stored key serve EnrollmentEvents too.
final class SnapshotLoader {
    private static final String TAG = SnapshotLoader.class.getSimpleName();
    private static final String KEY = "experimentSnapshot";

    static void save(TrackingDatabaseHelper database, ExperimentSnapshot snapshot) {
        try {
            // Only runtime failures are caught; the snapshot is then not stored, and any earlier
            // stored value remains.
            write(database, KEY, snapshot.describe().toString());
        } catch (RuntimeException e) {
            Logger.error(TAG, "Cannot store the snapshot", e);
        }
    }

    static ExperimentSnapshot load(TrackingDatabaseHelper database, ConfigProvider configProvider) {
        try {
            final String value = read(database, KEY);
            // When nothing is stored yet, the result is null and no error is reported.
            if (value == null) {
                return null;
            }
            final JSONObject json = new JSONObject(value);
            // The argument order must match ExperimentSnapshot's constructor: state, variables by
            // name, variables by key, versions, ids, names, items.
            return new ExperimentSnapshot(ExperimentState.fromJson(json.getJSONObject(ExperimentSnapshot.STATE), configProvider),
                    variables(json.getJSONObject(ExperimentSnapshot.BY_NAME), configProvider),
                    variables(json.getJSONObject(ExperimentSnapshot.BY_KEY), configProvider),
                    longs(json.getJSONObject(ExperimentSnapshot.VERSIONS)), ids(json.getJSONArray(ExperimentSnapshot.IDS)),
                    names(json.getJSONArray(ExperimentSnapshot.NAMES)),
                    EventItem.fromJson(json.getJSONArray(ExperimentSnapshot.ITEMS)));
        } catch (Exception e) {
            // Any failure, whether malformed JSON, a missing entry or a wrong value type, is
            // logged, reported as STORAGE_FAILURE and turned into null, so callers treat a corrupt
            // store like an empty one.
            Logger.error(TAG, "Cannot load the stored snapshot", e);
            configProvider.getErrorReporter().report(ErrorCode.STORAGE_FAILURE, e);
            return null;
        }
    }

    // The value stored under key in the store's settings (null for none), read in one session.
    static String read(TrackingStore store, String key) {
        final StoreReader reader = store.beginRead();
        try {
            final String value = reader.get(key);
            // Commit runs only after a successful get; if get throws, the reader is closed without
            // committing.
            reader.commit();
            return value;
        } finally {
            reader.close();
        }
    }

    // Stores value under key in one session; null removes the key.
    static void write(TrackingStore store, String key, String value) {
        final QueueProvider writer = store.beginWrite();
        try {
            if (value != null) {
                writer.put(key, value);
            } else {
                // A null value removes the key, so write(store, key, null) clears it.
                writer.remove(key);
            }
            // If put or remove throws, commit is skipped and the finally block still closes the
            // writer.
            writer.commit();
        } finally {
            writer.close();
        }
    }

    private static Map<String, Variant> variables(JSONObject json, ConfigProvider configProvider) {
        final Map<String, Variant> variables = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            // The cast expects every stored variable to parse to a Variant; any other result
            // throws ClassCastException, which load's catch turns into null.
            variables.put(key, (Variant) TreeVariable.parse(json.getJSONObject(key), configProvider));
        }
        return variables;
    }

    private static Map<String, Long> longs(JSONObject json) {
        final Map<String, Long> values = new HashMap<>();
        for (Iterator<String> keys = json.keys(); keys.hasNext(); ) {
            final String key = keys.next();
            values.put(key, json.getLong(key));
        }
        return values;
    }

    /**
     * Duplicate ids collapse into one entry, and an element that is not a number throws
     * JSONException.
     */
    static Set<Long> ids(JSONArray json) {
        final Set<Long> ids = new HashSet<>();
        for (int i = 0; i < json.length(); i++) {
            ids.add(json.getLong(i));
        }
        return ids;
    }

    private static Set<String> names(JSONArray json) {
        final Set<String> names = new HashSet<>();
        for (int i = 0; i < json.length(); i++) {
            // Duplicate names collapse into one entry.
            names.add(json.getString(i));
        }
        return names;
    }
}
