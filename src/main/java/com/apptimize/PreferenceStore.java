/*
 * Lazily created singleton that reads and writes boolean, long, string and date values in the
 * app's SharedPreferences, running each access as a task while a storage object is locked. Each
 * getter seeds an AtomicReference with its default, runs a task that may overwrite it, and returns
 * what the reference holds. Setters and clear go through executeTask, which wraps an editor in an
 * ApplyEditTask. The lock object starts in memory and becomes file-backed once initStorage runs.
 * getInstance returns null until init has been called.
 */
package com.apptimize;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.StrictMode;

import java.io.File;
import java.io.IOException;
import java.util.Date;
import java.util.concurrent.atomic.AtomicReference;

public class PreferenceStore
{
    private static final String tag;
    /**
     * Set only by init. Later init calls keep the first instance and ignore their argument.
     */
    private static PreferenceStore instance;
    private ConfigProvider config;
    private Storage fileStore;
    private static final String[] strings;
    
    public static void init(final ConfigProvider configProvider) {
        if (PreferenceStore.instance == null) {
            PreferenceStore.instance = new PreferenceStore(configProvider);
        }
    }
    
    public static PreferenceStore getInstance() {
        return PreferenceStore.instance;
    }
    
    private PreferenceStore(final ConfigProvider config) {
        this.config = null;
        this.config = config;
        // Starts with a MemoryStorage so runSafely has something to lock before initStorage
        // replaces it.
        this.fileStore = new MemoryStorage();
    }
    
    // The app's context, from the environment the start gave (Maps.getId reads the device id through it).
    final Context getContext() {
        return this.config.context;
    }

    /**
     * Opens the preferences named by a table prefix plus the package name, in MODE_MULTI_PROCESS.
     * StrictMode disk reads are permitted only for this call, and the previous thread policy is
     * restored in finally even if the open throws.
     */
    final SharedPreferences getPreferences(final Context context) {
        final StrictMode.ThreadPolicy allowThreadDiskReads = StrictMode.allowThreadDiskReads();
        try {
            return context.getSharedPreferences(PreferenceStore.strings[0] + context.getPackageName(), Context.MODE_MULTI_PROCESS);
        }
        finally {
            StrictMode.setThreadPolicy(allowThreadDiskReads);
        }
    }
    
    /**
     * Converts to the application context before handing it to the task. The reference keeps
     * defaultValue unless the task stores a found value, and it also keeps it when runSafely logs
     * an IOException.
     */
    public synchronized boolean getBoolean(final Context context, final String key, final boolean defaultValue) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<Boolean> atomicReference = new AtomicReference<Boolean>(defaultValue);
        this.runSafely(new GetBooleanTask(this, atomicReference, applicationContext, key, defaultValue));
        return atomicReference.get();
    }
    
    public synchronized void putBoolean(final Context context, final String key, final boolean value) {
        // The editor sets one key, and the write happens inside runSafely's lock through
        // executeTask.
        this.executeTask(context.getApplicationContext(), new PrefsBooleanWriter(this, key, value));
    }
    
    public synchronized long getLong(final Context context, final String key, final long defaultValue) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<Long> atomicReference = new AtomicReference<Long>(defaultValue);
        this.runSafely(new GetLongTask(this, atomicReference, applicationContext, key, defaultValue));
        return atomicReference.get();
    }
    
    public synchronized void putLong(final Context context, final String key, final long value) {
        this.executeTask(context.getApplicationContext(), new PutLongEdit(this, key, value));
    }
    
    public synchronized String getString(final Context context, final String key, final String defaultValue) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<String> atomicReference = new AtomicReference<String>(defaultValue);
        this.runSafely(new GetStringTask(this, atomicReference, applicationContext, key, defaultValue));
        return atomicReference.get();
    }
    
    public synchronized void putString(final Context context, final String key, final String value) {
        this.executeTask(context.getApplicationContext(), new PutStringEdit(this, key, value));
    }
    
    /**
     * Follows the same pattern as the other getters. The date argument is both the reference's
     * initial value and the fallback passed to the task.
     */
    public synchronized Date getDate(final Context context, final String key, final Date date) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<Date> atomicReference = new AtomicReference<Date>(date);
        this.runSafely(new GetDateTask(this, applicationContext, key, atomicReference, date));
        return atomicReference.get();
    }
    
    public synchronized void putDate(final Context context, final String key, final Date date) {
        this.executeTask(context.getApplicationContext(), new PutDateEdit(this, key, date));
    }
    
    /**
     * Every put and clear ends here, so all writes are serialized both by this object's monitor
     * and by the storage lock.
     */
    public synchronized void executeTask(final Context context, final PreferenceEditor preferenceEditor) {
        this.runSafely(new ApplyEditTask(this, context.getApplicationContext(), preferenceEditor));
    }
    
    public synchronized void clear(final Context context) {
        this.executeTask(context.getApplicationContext(), new ClearAllEdit(this));
    }
    
    /**
     * Unlike the accessors, this is not synchronized. It replaces the lock storage with a file in
     * the app's files directory, and disk writes are permitted only while that storage is built.
     */
    public void initStorage(final Context context) {
        final StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
        try {
            this.fileStore = new FileStorage(new File(context.getFilesDir(), PreferenceStore.strings[1]));
        }
        finally {
            StrictMode.setThreadPolicy(allowThreadDiskWrites);
        }
    }
    
    /**
     * If lock throws, the task is skipped and unlock is not called. Any IOException reaching this
     * catch, whether from locking, the task or unlocking, is logged as severe and not rethrown, so
     * callers never see it.
     */
    private void runSafely(final Task task) {
        try {
            this.fileStore.lock();
            try {
                task.run();
            }
            finally {
                this.fileStore.unlock();
            }
        }
        catch (IOException ex) {
            Logger.severe(PreferenceStore.tag, PreferenceStore.strings[2], ex);
        }
    }
    
    static {
        // Decodes the string table used by this class.
        final String[] decoded = new String[3];
        final String[] encoded = { "", "", "" };
        for (int index = 0; index < encoded.length; index++) {
            final char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // Same position-modulo-5 XOR scheme as the other tables, with this class's own
                // five masks; position 3, for instance, uses mask 7.
                switch (pos % 5) {
                    case 0:
                        mask = 53;
                        break;
                    case 1:
                        mask = 61;
                        break;
                    case 2:
                        mask = 121;
                        break;
                    case 3:
                        mask = 7;
                        break;
                    default:
                        mask = 39;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        tag = PreferenceStore.class.getSimpleName();
        // Class loading leaves the singleton empty until init is called.
        instance = null;
    }
}
