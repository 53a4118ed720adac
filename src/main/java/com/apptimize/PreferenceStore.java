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
        this.fileStore = new MemoryStorage();
    }
    
    // The app's context, from the environment the start gave (Maps.getId reads the device id through it).
    final Context getContext() {
        return this.config.context;
    }

    final SharedPreferences getPreferences(final Context context) {
        final StrictMode.ThreadPolicy allowThreadDiskReads = StrictMode.allowThreadDiskReads();
        try {
            return context.getSharedPreferences(PreferenceStore.strings[0] + context.getPackageName(), Context.MODE_MULTI_PROCESS);
        }
        finally {
            StrictMode.setThreadPolicy(allowThreadDiskReads);
        }
    }
    
    public synchronized boolean getBoolean(final Context context, final String s, final boolean b) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<Boolean> atomicReference = new AtomicReference<Boolean>(b);
        this.runSafely(new GetBooleanTask(this, atomicReference, applicationContext, s, b));
        return atomicReference.get();
    }
    
    public synchronized void putBoolean(final Context context, final String s, final boolean b) {
        this.executeTask(context.getApplicationContext(), new PrefsBooleanWriter(this, s, b));
    }
    
    public synchronized long getLong(final Context context, final String s, final long n) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<Long> atomicReference = new AtomicReference<Long>(n);
        this.runSafely(new GetLongTask(this, atomicReference, applicationContext, s, n));
        return atomicReference.get();
    }
    
    public synchronized void putLong(final Context context, final String s, final long n) {
        this.executeTask(context.getApplicationContext(), new PutLongEdit(this, s, n));
    }
    
    public synchronized String getString(final Context context, final String s, final String s2) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<String> atomicReference = new AtomicReference<String>(s2);
        this.runSafely(new GetStringTask(this, atomicReference, applicationContext, s, s2));
        return atomicReference.get();
    }
    
    public synchronized void putString(final Context context, final String s, final String s2) {
        this.executeTask(context.getApplicationContext(), new PutStringEdit(this, s, s2));
    }
    
    public synchronized Date getDate(final Context context, final String s, final Date date) {
        final Context applicationContext = context.getApplicationContext();
        final AtomicReference<Date> atomicReference = new AtomicReference<Date>(date);
        this.runSafely(new GetDateTask(this, applicationContext, s, atomicReference, date));
        return atomicReference.get();
    }
    
    public synchronized void putDate(final Context context, final String s, final Date date) {
        this.executeTask(context.getApplicationContext(), new PutDateEdit(this, s, date));
    }
    
    public synchronized void executeTask(final Context context, final PreferenceEditor preferenceEditor) {
        this.runSafely(new ApplyEditTask(this, context.getApplicationContext(), preferenceEditor));
    }
    
    public synchronized void clear(final Context context) {
        this.executeTask(context.getApplicationContext(), new ClearAllEdit(this));
    }
    
    public void initStorage(final Context context) {
        final StrictMode.ThreadPolicy allowThreadDiskWrites = StrictMode.allowThreadDiskWrites();
        try {
            this.fileStore = new FileStorage(new File(context.getFilesDir(), PreferenceStore.strings[1]));
        }
        finally {
            StrictMode.setThreadPolicy(allowThreadDiskWrites);
        }
    }
    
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
        instance = null;
    }
}
