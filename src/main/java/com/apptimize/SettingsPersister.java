/*
 * Keeps registered entries, each pairing a key-bearing value holder with a parser, and copies them
 * between the holders and a key-value database. load reads every key in one read transaction and
 * then parses each stored string into its holder. save snapshots each holder's text under the lock
 * object, then in one write transaction puts non-null values and removes the rest. It commits and
 * calls upload. Saves can run now or later through a debounced SaveTask. After stop, load and save
 * do nothing, and save, remove and scheduleSave also require persistence enabled in settings.
 */
package com.apptimize;

import android.os.StrictMode;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SettingsPersister {
    /**
     * Shared parsers for JSON objects, JSON arrays and longs, assigned in the static initializer
     * and ready to pass to registerEntry.
     */
    public static Deserializer<JSONObject> objectSerializer;
    public static Deserializer<JSONArray> arraySerializer;
    public static Deserializer<Long> longSerializer;
    private static final String[] strings;
    private final String tag = SettingsPersister.class.getSimpleName();
    private final DatabaseProvider preferenceProvider;
    private final Lifecycle lock;
    private ConfigProvider config;
    private List<PersistedEntry<?>> entries = new ArrayList<>();
    private boolean stopped = false;
    private final Debouncer scheduler;

    public SettingsPersister(Lifecycle lockIn, DatabaseProvider preferenceProviderIn, ConfigProvider configProviderIn) {
        this.lock = lockIn;
        this.preferenceProvider = preferenceProviderIn;
        this.config = configProviderIn;
        // The SaveTask is wrapped once in a debouncer from the config's task scheduler;
        // scheduleSave passes its delay to this debouncer.
        this.scheduler = configProviderIn.taskScheduler().debounce(new SaveTask(this));
    }

    /**
     * Entries are appended without a duplicate check. If a key is registered twice, load sets both
     * holders and save writes that key once, with the later entry's value winning in the map. An
     * entry registered after load is not loaded until load runs again.
     */
    public <T> void registerEntry(Deserializer<T> parser, PersistedValue<T> valueSupplier) {
        PersistedEntry<T> entry = new PersistedEntry<>(null);
        entry.parser = parser;
        entry.descriptor = valueSupplier;
        this.entries.add(entry);
    }

    /**
     * Returns at once after stop. The read phase only collects raw strings, so parsing and holder
     * setters run after the read handle is closed and the StrictMode policy is restored.
     */
    public void load() {
        int n = Counters.debugFlag;

        if (this.stopped) return;

        Map<String, String> dbMap = new HashMap<>();

        StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
        try {
            StoreReader handle = this.preferenceProvider.database().beginRead();
            try {
                for (PersistedEntry<?> entry : this.entries) {
                    String value = handle.get(entry.descriptor.key());
                    dbMap.put(entry.descriptor.key(), value);

                    if (n != 0) break;
                }
                // Commits the read before closing it; close runs in finally even if a lookup
                // throws.
                handle.commit();
            } finally {
                handle.close();
            }
        } finally {
            StrictMode.setThreadPolicy(threadPolicy);
        }

        for (PersistedEntry<?> entry : this.entries) {
            String dbValue = dbMap.get(entry.descriptor.key());
            // A key absent from the database gives null, which applyValue passes to set, so the
            // holder is set to null rather than left unchanged.
            applyValue(dbValue, entry);

            if (n != 0) break;
        }
    }

    /**
     * Both parse failures are logged with the key, and the holder is left as it was because set is
     * reached only after a successful parse. For example, stored text "12a" with LongParser throws
     * NumberFormatException and is logged under the second message. Other exception types
     * propagate out of load.
     */
    private <T> void applyValue(String value, PersistedEntry<T> entry) {
        try {
            T deserialized = null;
            if (value != null) {
                deserialized = entry.parser.parse(value);
            }
            entry.descriptor.set(deserialized);
        } catch (JSONException e) {
            Logger.error(this.tag, strings[1] + entry.descriptor.key(), e);
        } catch (NumberFormatException e) {
            Logger.error(this.tag, strings[2] + entry.descriptor.key(), e);
        }
    }

    /**
     * Package-private and skipped entirely after stop or while persistence is disabled.
     */
    final void save() {
        int n = Counters.debugFlag;

        if (!this.stopped && this.config.settings().isPersistenceEnabled()) {
            Map<String, String> serializedValues = new HashMap<>();

            // Holders are read while this object's monitor on the lock is held; the database write
            // happens after the monitor is released.
            synchronized (this.lock) {
                for (PersistedEntry<?> entry : this.entries) {
                    // An empty holder maps to null so that the write phase removes its key.
                    if (entry.descriptor.isEmpty()) {
                        serializedValues.put(entry.descriptor.key(), null);

                        if (n == 0) continue;
                    }
                    try {
                        // If get throws JSONException, the key never enters the map. The error is
                        // logged and reported, and the stored value stays as it was because
                        // neither put nor remove runs for that key.
                        Object value = entry.descriptor.get();

                        if (value == null) {
                            serializedValues.put(entry.descriptor.key(), null);
                            if (n != 0) {
                                serializedValues.put(entry.descriptor.key(), value.toString());
                            }
                        } else {
                            // The stored form is toString, which the entry's parser must read back
                            // on load. For example, a Long 42 is stored as "42", and LongParser
                            // turns it back into 42.
                            serializedValues.put(entry.descriptor.key(), value.toString());
                        }
                    } catch (JSONException e) {
                        Logger.error(this.tag, strings[0] + entry.descriptor.key(), e);
                        this.config.errorReporter().report(ErrorCode.SERIALIZATION_FAILED, new SerializationFailure(this, entry, e));
                    }

                    if (n != 0) break;
                }
            }

            StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
            try {
                QueueProvider queueProvider = this.preferenceProvider.database().beginWrite();
                try {
                    // HashMap iteration gives puts and removes no fixed order, but all of them
                    // land in one commit.
                    for (Map.Entry<String, String> serializedValue : serializedValues.entrySet()) {
                        if (serializedValue.getValue() != null) {
                            queueProvider.put(serializedValue.getKey(), serializedValue.getValue());

                            if (n == 0) continue;
                        }
                        queueProvider.remove(serializedValue.getKey());

                        if (n != 0) break;
                    }
                    queueProvider.commit();
                    // upload runs only after a successful commit. If commit throws, close still
                    // runs but upload is skipped.
                    this.lock.upload();
                } finally {
                    queueProvider.close();
                }
            } finally {
                StrictMode.setThreadPolicy(threadPolicy);
            }
        }
    }

    /**
     * Deletes one key immediately, bypassing the debouncer and the stopped flag, but only while
     * persistence is enabled.
     */
    public void remove(String name) {
        if (this.config.settings().isPersistenceEnabled()) {
            StrictMode.ThreadPolicy threadPolicy = StrictMode.allowThreadDiskWrites();
            try {
                QueueProvider queueProvider = this.preferenceProvider.database().beginWrite();
                try {
                    queueProvider.remove(name);
                    queueProvider.commit();
                } finally {
                    queueProvider.close();
                }
            } finally {
                StrictMode.setThreadPolicy(threadPolicy);
            }
        }
    }

    public void scheduleSave(long ms) {
        if (this.config.settings().isPersistenceEnabled()) {
            this.scheduler.schedule(ms);
        }
    }

    /**
     * Requests a debounced save 2000 ms, or two seconds, out.
     */
    public void saveDelayed() {
        scheduleSave(2000L);
    }

    /**
     * Nothing shown resets this flag, so stopping is one-way and later load and save calls are
     * no-ops.
     */
    public void stop() {
        this.stopped = true;
    }

    static {
        // Decodes the string table used by this class.
        String[] decoded = new String[3];
        String[] encoded = { "", "", "" };
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // Same XOR scheme keyed by position modulo 5; position 4 or 9, for instance, uses
                // mask 92.
                switch (pos % 5) {
                    case 0:
                        mask = 122;
                        break;
                    case 1:
                        mask = 72;
                        break;
                    case 2:
                        mask = 80;
                        break;
                    case 3:
                        mask = 76;
                        break;
                    default:
                        mask = 92;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        objectSerializer = new JsonObjectParser();
        arraySerializer = new JsonArrayParser();
        longSerializer = new LongParser();
    }
}
