/*
 * Checks three ways that settings persist. Values put through the shared PreferenceStore are read
 * back by a second store built on the same ConfigProvider. A SettingsPersister's registered
 * entries are saved after a delay into an in-memory tracking store, then loaded by a fresh
 * persister into new entries. A full start is expected to report a storage-lock failure that keeps
 * a manager task and a store edit from running. Value is the entry the persisters read and write,
 * so the test can inspect each value directly after save or load.
 */
package com.apptimize;

import static com.apptimize.TrackEventsTest.logged;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

// Preferences written through PreferenceStore, SettingsPersister's delayed save and its load, and the
// storage lock on its hidden file name.
@RunWith(RobolectricTestRunner.class)
public class PersistSettingsTest {
    /**
     * Robolectric's application, shared by every store in a test, so a second store on this
     * Context reads what the first one wrote.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    // The start makes the PreferenceStore (the device id was read through it); its edits are read back by
    // a new store on the same Context. AnalyticsManager's settings load stops at the hidden database name.
    @Test
    public void preferencesReadBackInANewStore() throws Exception {
        // Setup returns normally although its start fails: the failure is logged, not thrown, so
        // the test can go on.
        Apptimize.setup(app, "key");
        assertNotNull(logged("ErrorReporter", "START_FAILURE: java.lang.StringIndexOutOfBoundsException"));
        assertNull(Apptimize.session.analytics);
        assertNotNull(Apptimize.session.getUserId());

        // The singleton made during setup; the four puts cover each typed setter so every getter
        // below has a value to check.
        PreferenceStore store = PreferenceStore.getInstance();
        store.putLong(app, "launches", 42L);
        store.putString(app, "plan", "gold");
        store.putBoolean(app, "seen", true);
        store.putDate(app, "since", new Date(1000L));

        // A second instance, so the reads below check shared storage rather than fields held by
        // the singleton.
        PreferenceStore fresh = newStore(Apptimize.session.config);
        assertEquals(42L, fresh.getLong(app, "launches", 0L));
        assertEquals("gold", fresh.getString(app, "plan", null));
        assertTrue(fresh.getBoolean(app, "seen", false));
        assertEquals(new Date(1000L), fresh.getDate(app, "since", null));
        // Putting a null date through the second store removes it for the first, whose getDate
        // then gives its null default.
        fresh.putDate(app, "since", null);
        assertNull(store.getDate(app, "since", null));
        // After clear the earlier 42 is gone, so getLong falls back to the default 7.
        fresh.clear(app);
        assertEquals(7L, store.getLong(app, "launches", 7L));
    }

    // saveDelayed writes the values 2 s later (the owner is told after the commit); load parses them back
    // with LongParser and JsonArrayParser; an empty value is removed, an unparsable one leaves the value.
    @Test
    public void saveAfterDelayAndLoad() throws Exception {
        // A ConfigProvider built by hand, so this test needs neither setup nor the static session.
        ErrorReporter errors = new ErrorReporter(null);
        ConfigProvider config = new ConfigProvider(app, "key", new ApptimizeOptions(), errors,
                new AppTimizeManager(errors), Environment.DEFAULT, new SyncedClock());
        // 'none' is seeded with "3" so the save can show that an entry with a null value removes
        // an existing key.
        MemoryTrackingStore db = new MemoryTrackingStore();
        db.settings.put("none", "3");
        // Counted down by the owner's upload callback, which the persister calls after committing;
        // awaiting it is how the test knows the delayed save has happened.
        final CountDownLatch saved = new CountDownLatch(1);
        Lifecycle owner = new Lifecycle() {
            public void start() { }
            public void stop() { }
            public void upload() { saved.countDown(); }
            public long checksum() { return 0; }
        };
        // Three entries: a Long 7, a JSONArray and a null Long, which isEmpty reports as empty.
        SettingsPersister persister = new SettingsPersister(owner, db, config);
        persister.registerEntry(SettingsPersister.longSerializer, new Value<Long>("count", 7L));
        persister.registerEntry(SettingsPersister.arraySerializer, new Value<JSONArray>("ids", new JSONArray("[1,\"a\"]")));
        persister.registerEntry(SettingsPersister.longSerializer, new Value<Long>("none", null));
        persister.saveDelayed();
        // Checked before the delay runs out: the count key must still be absent.
        assertNull(db.settings.get("count"));
        // Five seconds leaves room over the save delay; false means upload was never called.
        assertTrue(saved.await(5, TimeUnit.SECONDS));
        assertEquals("7", db.settings.get("count"));
        assertEquals("[1,\"a\"]", db.settings.get("ids"));
        // The seeded "3" is gone because this entry's value is null.
        assertFalse(db.settings.containsKey("none"));

        // "x" is not a long, so the 'bad' entry below must keep its starting 5 after load.
        db.settings.put("bad", "x");
        Value<Long> count = new Value<Long>("count", null);
        Value<JSONArray> ids = new Value<JSONArray>("ids", null);
        Value<Long> bad = new Value<Long>("bad", 5L);
        // A second persister whose entries start at null for count and ids, so any value they hold
        // after load came from the store.
        SettingsPersister loader = new SettingsPersister(owner, db, config);
        loader.registerEntry(SettingsPersister.longSerializer, count);
        loader.registerEntry(SettingsPersister.arraySerializer, ids);
        loader.registerEntry(SettingsPersister.longSerializer, bad);
        loader.load();
        assertEquals(Long.valueOf(7), count.value);
        // The array makes the round trip as JSON text, so index 1 is the string "a".
        assertEquals("a", ids.value.getString(1));
        assertEquals(Long.valueOf(5), bad.value);
    }

    // The storage locks lie on the files dir itself (their file name is hidden): the lock fails, it is
    // reported, and the task or edit does not run.
    @Test
    public void storageLockFailsOnTheHiddenFileName() throws Exception {
        Apptimize.setup(app, "key");
        final boolean[] ran = {false};
        // The manager cannot take the storage lock, so execute never runs this task and the flag
        // stays false.
        Apptimize.manager.execute(new Task() {
            public void run() { ran[0] = true; }
        });
        assertFalse(ran[0]);
        assertNotNull(logged("ErrorReporter", "STORAGE_LOCK_FAILED"));

        // A fresh store meets the same lock failure in initStorage; the put then logs an
        // IOException under its own tag (the empty text matches any message) and writes nothing.
        PreferenceStore locked = newStore(Apptimize.session.config);
        locked.initStorage(app);
        locked.putString(app, "plan", "gold");
        assertTrue(logged("PreferenceStore", "").throwable instanceof IOException);
        // The singleton finds nothing either, so the value never reached shared storage.
        assertNull(PreferenceStore.getInstance().getString(app, "plan", null));
        // a read that can't take the lock gives the caller's default
        assertEquals(7L, locked.getLong(app, "launches", 7L));
        // Asked with a default of true, the read that cannot lock still returns without throwing.
        assertTrue(locked.getBoolean(app, "seen", true));
    }

    /**
     * Builds an extra PreferenceStore through its declared ConfigProvider constructor, made
     * accessible by reflection, so getInstance's singleton is left as setup made it.
     */
    private static PreferenceStore newStore(ConfigProvider config) throws Exception {
        Constructor<PreferenceStore> constructor = PreferenceStore.class.getDeclaredConstructor(ConfigProvider.class);
        constructor.setAccessible(true);
        return constructor.newInstance(config);
    }

    // A setting under its key (empty while null).
    private static final class Value<T> implements PersistedValue<T> {
        private final String key;
        /**
         * Package-visible so the test reads the loaded value directly instead of through get.
         */
        T value;

        Value(String key, T value) {
            this.key = key;
            this.value = value;
        }

        public String key() { return key; }
        public T get() { return value; }
        public void set(T value) { this.value = value; }
        /**
         * A null value counts as empty; the save removes the key of an empty entry, as the 'none'
         * case shows.
         */
        public boolean isEmpty() { return value == null; }
    }
}
