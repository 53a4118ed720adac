/*
 * Keeps tracking records in an on-device SQLite database, with one database file per Environment.
 * getInstance hands out one cached DatabaseProvider per environment. The helper itself builds the
 * schema, upgrades it, and reads and writes records. Counters are stored as an id plus their JSON
 * text, and later read back, counted and deleted by the ids inside their JSON. A separate table
 * holds key/value strings. createDataStore and openDatabase share the initScheduled and
 * initialized flags: a background InitTask opens the database once, and until then callers get a
 * PendingStore instead of a ReadyStore.
 */
package com.apptimize;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.atomic.AtomicBoolean;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Each method takes the SQLiteDatabase to work on as a parameter, except rebuild, which opens its
 * own handle. Every SQL statement, table name, column name, file name and log message comes from
 * the strings table by index.
 */
public class TrackingDatabaseHelper extends SQLiteOpenHelper implements TrackingStore {
    static final String tag;
    /**
     * One provider per Environment, created lazily under the class lock in getInstance and kept
     * for the life of the process.
     */
    private static Map<Environment, DatabaseProvider> instances;
    /**
     * Used both as the SQLiteOpenHelper name and for the on-disk existence check in isReady, so
     * the two always refer to the same file.
     */
    private final String databaseName;
    /**
     * Runs the one InitTask that startInit submits.
     */
    private final ThreadPoolExecutor executor;
    private Context context;
    /**
     * Becomes true at most once, through the compareAndSet in startInit, and nothing in this class
     * clears it; while it is set and initialization has not finished, isReady reports false.
     */
    private AtomicBoolean initScheduled = new AtomicBoolean(false);
    /**
     * Set by openDatabase once onCreate has run on an open handle; from then on isReady is true
     * regardless of the file check.
     */
    private AtomicBoolean initialized = new AtomicBoolean(false);
    /**
     * Holds 41 entries filled once by the static block below; every index used in this class must
     * stay below 41.
     */
    private static final String[] strings;
    static  {
        final String[] decoded = new String[41];
        String value = "";
        // A starting index of -1 matches no case label, so the default branch stores the first
        // decoded value into slot 0.
        int index = -1;
        boolean done = false;
        // each entry is decoded by XOR-ing its characters with a repeating five-value key
        while (!done) {
            final char[] chars = value.toCharArray();
            final int length = chars.length;
            int j = 0;
            if (length > 0) do {
                final char c = chars[j];
                int key = 0;
                // The key depends only on the character's position modulo 5, so the same five
                // values repeat along each entry.
                switch (j % 5) {
                    default: {
                        key = 13;
                        break;
                    }
                    case 1: {
                        key = 77;
                        break;
                    }
                    case 2: {
                        key = 49;
                        break;
                    }
                    case 3: {
                        key = 28;
                        break;
                    }
                    case 0: {
                        key = 48;
                        break;
                    }
                }
                chars[j] = (char)(c ^ key);
                j++;
            } while (j < length);
            // Interning makes equal decoded entries share one String instance.
            value = new String(chars).intern();
            // Each branch stores the value in slot index+1, advances index and clears value for
            // the next pass, so entries fill slots 0 to 40 in order.
            switch (index) {
                default: {
                    decoded[0] = value;
                    index = 0;
                    value = "";
                    break;
                }
                case 0: {
                    decoded[1] = value;
                    index = 1;
                    value = "";
                    break;
                }
                case 1: {
                    decoded[2] = value;
                    index = 2;
                    value = "";
                    break;
                }
                case 2: {
                    decoded[3] = value;
                    index = 3;
                    value = "";
                    break;
                }
                case 3: {
                    decoded[4] = value;
                    index = 4;
                    value = "";
                    break;
                }
                case 4: {
                    decoded[5] = value;
                    index = 5;
                    value = "";
                    break;
                }
                case 5: {
                    decoded[6] = value;
                    index = 6;
                    value = "";
                    break;
                }
                case 6: {
                    decoded[7] = value;
                    index = 7;
                    value = "";
                    break;
                }
                case 7: {
                    decoded[8] = value;
                    index = 8;
                    value = "";
                    break;
                }
                case 8: {
                    decoded[9] = value;
                    index = 9;
                    value = "";
                    break;
                }
                case 9: {
                    decoded[10] = value;
                    index = 10;
                    value = "";
                    break;
                }
                case 10: {
                    decoded[11] = value;
                    index = 11;
                    value = "";
                    break;
                }
                case 11: {
                    decoded[12] = value;
                    index = 12;
                    value = "";
                    break;
                }
                case 12: {
                    decoded[13] = value;
                    index = 13;
                    value = "";
                    break;
                }
                case 13: {
                    decoded[14] = value;
                    index = 14;
                    value = "";
                    break;
                }
                case 14: {
                    decoded[15] = value;
                    index = 15;
                    value = "";
                    break;
                }
                case 15: {
                    decoded[16] = value;
                    index = 16;
                    value = "";
                    break;
                }
                case 16: {
                    decoded[17] = value;
                    index = 17;
                    value = "";
                    break;
                }
                case 17: {
                    decoded[18] = value;
                    index = 18;
                    value = "";
                    break;
                }
                case 18: {
                    decoded[19] = value;
                    index = 19;
                    value = "";
                    break;
                }
                case 19: {
                    decoded[20] = value;
                    index = 20;
                    value = "";
                    break;
                }
                case 20: {
                    decoded[21] = value;
                    index = 21;
                    value = "";
                    break;
                }
                case 21: {
                    decoded[22] = value;
                    index = 22;
                    value = "";
                    break;
                }
                case 22: {
                    decoded[23] = value;
                    index = 23;
                    value = "";
                    break;
                }
                case 23: {
                    decoded[24] = value;
                    index = 24;
                    value = "";
                    break;
                }
                case 24: {
                    decoded[25] = value;
                    index = 25;
                    value = "";
                    break;
                }
                case 25: {
                    decoded[26] = value;
                    index = 26;
                    value = "";
                    break;
                }
                case 26: {
                    decoded[27] = value;
                    index = 27;
                    value = "";
                    break;
                }
                case 27: {
                    decoded[28] = value;
                    index = 28;
                    value = "";
                    break;
                }
                case 28: {
                    decoded[29] = value;
                    index = 29;
                    value = "";
                    break;
                }
                case 29: {
                    decoded[30] = value;
                    index = 30;
                    value = "";
                    break;
                }
                case 30: {
                    decoded[31] = value;
                    index = 31;
                    value = "";
                    break;
                }
                case 31: {
                    decoded[32] = value;
                    index = 32;
                    value = "";
                    break;
                }
                case 32: {
                    decoded[33] = value;
                    index = 33;
                    value = "";
                    break;
                }
                case 33: {
                    decoded[34] = value;
                    index = 34;
                    value = "";
                    break;
                }
                case 34: {
                    decoded[35] = value;
                    index = 35;
                    value = "";
                    break;
                }
                case 35: {
                    decoded[36] = value;
                    index = 36;
                    value = "";
                    break;
                }
                case 36: {
                    decoded[37] = value;
                    index = 37;
                    value = "";
                    break;
                }
                case 37: {
                    decoded[38] = value;
                    index = 38;
                    value = "";
                    break;
                }
                case 38: {
                    decoded[39] = value;
                    index = 39;
                    value = "";
                    break;
                }
                // The last branch fills slot 40 and ends the loop; no other branch sets done.
                case 39: {
                    decoded[40] = value;
                    done = true;
                    break;
                }
            }
        }
        strings = decoded;
        // Assigned after the table is built, so every static field is ready before any method
        // below can run.
        tag = TrackingDatabaseHelper.class.getSimpleName();
        instances = new HashMap<Environment, DatabaseProvider>();
    }
    
    /**
     * Synchronized so concurrent callers for the same environment get the same provider. After the
     * first call for an environment, the context and executor passed in later calls are ignored. A
     * null environment is a valid HashMap key and gets its own entry.
     */
    public static synchronized DatabaseProvider getInstance(final Context context, final Environment environment, final ThreadPoolExecutor threadPoolExecutor) {
        if (!TrackingDatabaseHelper.instances.containsKey(environment)) {
            TrackingDatabaseHelper.instances.put(environment, new CachedDatabaseProvider(context, environment, threadPoolExecutor));
        }
        return TrackingDatabaseHelper.instances.get(environment);
    }
    
    /**
     * Passes schema version 6, so SQLiteOpenHelper calls onUpgrade for databases created at lower
     * versions the first time a database handle is requested.
     */
    public TrackingDatabaseHelper(final Context context, final Environment environment, final ThreadPoolExecutor executor) {
        super(context, fileNameFor(environment), null, 6);
        this.databaseName = fileNameFor(environment);
        this.context = context;
        this.executor = executor;
    }
    
    /**
     * Only ALTERNATE maps to strings[1]; every other value maps to strings[0]. That includes null,
     * because the == comparison does not dereference it.
     */
    private static String fileNameFor(final Environment environment) {
        try {
            if (environment == Environment.ALTERNATE) {
                return TrackingDatabaseHelper.strings[1];
            }
        }
        catch (NullPointerException ex) {
            throw ex;
        }
        return TrackingDatabaseHelper.strings[0];
    }
    
    @Override
    public void rebuild() {
        final SQLiteDatabase writableDatabase = this.getWritableDatabase();
        Logger.debug(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[13] + this.databaseName);
        writableDatabase.execSQL(TrackingDatabaseHelper.strings[12]);
        writableDatabase.execSQL(TrackingDatabaseHelper.strings[11]);
        this.onCreate(writableDatabase);
    }
    
    /**
     * Also called from rebuild, onUpgrade and the first openDatabase call on each helper, so both
     * statements have to succeed against a database where the schema already exists.
     */
    public void onCreate(final SQLiteDatabase sqLiteDatabase) {
        sqLiteDatabase.execSQL(TrackingDatabaseHelper.strings[34]);
        sqLiteDatabase.execSQL(TrackingDatabaseHelper.strings[35]);
    }
    
    /**
     * The version numbers do not pick the five unconditional statements, and newVersion is unused.
     * For example, upgrading from 4 to 6 runs all six statements, while upgrading from 5 runs
     * five; onCreate then follows either way.
     */
    public void onUpgrade(final SQLiteDatabase sqLiteDatabase, final int oldVersion, final int newVersion) {
        try {
            sqLiteDatabase.execSQL(TrackingDatabaseHelper.strings[25]);
            sqLiteDatabase.execSQL(TrackingDatabaseHelper.strings[28]);
            sqLiteDatabase.execSQL(TrackingDatabaseHelper.strings[27]);
            sqLiteDatabase.execSQL(TrackingDatabaseHelper.strings[26]);
            sqLiteDatabase.execSQL(TrackingDatabaseHelper.strings[23]);
            if (oldVersion < 5) {
                sqLiteDatabase.execSQL(TrackingDatabaseHelper.strings[24]);
            }
        }
        catch (NullPointerException ex) {
            throw ex;
        }
        this.onCreate(sqLiteDatabase);
    }
    
    /**
     * Throws NullPointerException for a null counters. A JSONException from toJson reaches the
     * caller, while a failed insert (SQLiteDatabase.insert returns -1) is only logged as a
     * warning.
     */
    private void insertRecord(final SQLiteDatabase sqLiteDatabase, final Counters counters) throws JSONException {
        try {
            if (counters == null) {
                throw new NullPointerException();
            }
        }
        catch (NullPointerException ex) {
            throw ex;
        }
        final ContentValues contentValues = new ContentValues();
        contentValues.put(TrackingDatabaseHelper.strings[32], Long.valueOf(counters.id));
        contentValues.put(TrackingDatabaseHelper.strings[30], counters.toJson().toString());
        if (sqLiteDatabase.insert(TrackingDatabaseHelper.strings[31], null, contentValues) == -1L) {
            Logger.warn(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[33]);
        }
    }
    
    /**
     * A null or empty list is logged and ignored. A record whose JSON cannot be built is logged
     * and skipped, and the loop moves on to the next one.
     */
    void insertRecords(final SQLiteDatabase sqLiteDatabase, final List<Counters> list) {
        final boolean b = Apptimize.p != 0;
        if (list == null) {
            Logger.debug(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[7]);
            return;
        }
        if (list.isEmpty()) {
            Logger.debug(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[6]);
            return;
        }
        final Iterator<Counters> iterator = list.iterator();
        while (iterator.hasNext()) {
            try {
                this.insertRecord(sqLiteDatabase, iterator.next());
            }
            catch (JSONException ex3) {
                Logger.error(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[8], ex3);
            }
            if (b) {
                break;
            }
        }
    }
    
    /**
     * Parses column 0 of every row as JSON. Rows that fail to parse are logged and left out. Any
     * other failure is logged, and the rows gathered so far are returned. The cursor is closed in
     * all cases, and an empty result gives an empty list, never null.
     */
    final List<JSONObject> readPayloads(final SQLiteDatabase sqLiteDatabase) {
        final boolean b = Apptimize.p != 0;
        final ArrayList<JSONObject> list = new ArrayList<JSONObject>();
        Cursor rawQuery = null;
        try {
            rawQuery = sqLiteDatabase.rawQuery(TrackingDatabaseHelper.strings[40], new String[0]);
            rawQuery.moveToFirst();
            while (!rawQuery.isAfterLast()) {
                try {
                    list.add(new JSONObject(rawQuery.getString(0)));
                }
                catch (JSONException ex) {
                    Logger.error(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[39], ex);
                }
                rawQuery.moveToNext();
                if (b) {
                    break;
                }
            }
        }
        catch (Exception ex2) {
            Logger.error(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[38], ex2);
        }
        finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
        return list;
    }
    
    /**
     * Reads column 0 of the first row as an int; returns 0 when the query has no row or throws.
     */
    int countRecords(final SQLiteDatabase sqLiteDatabase) {
        int n = 0;
        Cursor rawQuery = null;
        try {
            rawQuery = sqLiteDatabase.rawQuery(TrackingDatabaseHelper.strings[37], new String[0]);
            rawQuery.moveToFirst();
            if (!rawQuery.isAfterLast()) {
                n = rawQuery.getInt(0);
            }
        }
        catch (Exception ex) {
            Logger.error(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[36], ex);
        }
        finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
        return n;
    }
    
    /**
     * Looks only at the first row: column 1 is parsed as JSON and column 0 is the stored id. If
     * the id inside the JSON differs from the stored id, a warning is logged but the JSON is still
     * returned. Returns null when there are no rows or on any error.
     */
    final JSONObject readLatestConfig(final SQLiteDatabase sqLiteDatabase) {
        JSONObject jsonObject = null;
        Cursor rawQuery = null;
        try {
            rawQuery = sqLiteDatabase.rawQuery(TrackingDatabaseHelper.strings[3], new String[0]);
            if (rawQuery.getCount() > 0) {
                rawQuery.moveToFirst();
                final JSONObject config = new JSONObject(rawQuery.getString(1));
                if (Counters.idOf(config) != rawQuery.getLong(0)) {
                    Logger.warn(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[5]);
                }
                jsonObject = config;
            }
        }
        catch (JSONException ex) {
            Logger.error(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[4], ex);
        }
        catch (Exception ex2) {
            Logger.error(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[2], ex2);
        }
        finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
        return jsonObject;
    }
    
    /**
     * Deletes rows by the ids read from each payload, not by position, so the list must be
     * non-null. The ids are joined with the strings[20] separator and appended to the strings[17]
     * condition.
     */
    void deleteRecords(final SQLiteDatabase sqLiteDatabase, final List<JSONObject> list) {
        final boolean b = Apptimize.p != 0;
        final StringBuilder sb = new StringBuilder();
        int n = 0;
        while (n != list.size()) {
            try {
                final long id = Counters.idOf(list.get(n));
                if (sb.length() != 0) {
                    sb.append(TrackingDatabaseHelper.strings[20]);
                }
                sb.append(id);
            }
            catch (JSONException ex) {
                Logger.error(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[16], ex);
            }
            ++n;
            if (b) {
                break;
            }
        }
        final int delete = sqLiteDatabase.delete(TrackingDatabaseHelper.strings[18], TrackingDatabaseHelper.strings[17] + sb.toString() + "", new String[0]);
        // A count mismatch is only logged at info level; the method neither retries nor throws.
        if (delete != list.size()) {
            Logger.info(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[19] + list.size() + TrackingDatabaseHelper.strings[21] + delete);
        }
    }
    
    /**
     * Rejects a null key or value with NullPointerException before touching the database. A failed
     * insert is logged, not thrown.
     */
    void insertKeyValue(final SQLiteDatabase sqLiteDatabase, final String key, final String value) {
        try {
            if (key == null) {
                throw new NullPointerException();
            }
        }
        catch (NullPointerException ex) {
            throw ex;
        }
        try {
            if (value == null) {
                throw new NullPointerException();
            }
        }
        catch (NullPointerException ex2) {
            throw ex2;
        }
        final ContentValues contentValues = new ContentValues();
        contentValues.put("", key);
        contentValues.put("", value);
        if (sqLiteDatabase.insert(TrackingDatabaseHelper.strings[9], null, contentValues) == -1L) {
            Logger.warn(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[10]);
        }
    }
    
    /**
     * The key is passed as the single bind argument of statement strings[22] rather than spliced
     * into the SQL text; a null key is rejected first.
     */
    void runStatement(final SQLiteDatabase sqLiteDatabase, final String key) {
        try {
            if (key == null) {
                throw new NullPointerException();
            }
        }
        catch (NullPointerException ex) {
            throw ex;
        }
        sqLiteDatabase.execSQL(TrackingDatabaseHelper.strings[22], new Object[] { key });
    }
    
    /**
     * Binds str as the single query argument and returns column 0 of the first row. Returns null
     * when no row matches or the query fails, and str appears in the error log.
     */
    String readValue(final SQLiteDatabase sqLiteDatabase, final String str) {
        String string = null;
        Cursor rawQuery = null;
        try {
            rawQuery = sqLiteDatabase.rawQuery(TrackingDatabaseHelper.strings[14], new String[] { str });
            rawQuery.moveToFirst();
            if (!rawQuery.isAfterLast()) {
                string = rawQuery.getString(0);
            }
        }
        catch (Exception ex) {
            Logger.error(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[15] + str, ex);
        }
        finally {
            if (rawQuery != null) {
                rawQuery.close();
            }
        }
        return string;
    }
    
    /**
     * Checks three things in order: an opened database, then a pending initialization, which
     * counts as not ready, then a database file already on disk. So a file left from an earlier
     * run counts as ready before any background work starts.
     */
    private synchronized boolean isReady() {
        try {
            if (this.initialized.get()) {
                return true;
            }
        }
        catch (NullPointerException ex) {
            throw ex;
        }
        try {
            if (this.initScheduled.get()) {
                return false;
            }
        }
        catch (NullPointerException ex2) {
            throw ex2;
        }
        return this.context.getDatabasePath(this.databaseName).exists();
    }
    
    /**
     * The compareAndSet lets only the first caller submit an InitTask for this helper; later
     * calls, and calls made after initialization, return without doing anything.
     */
    private void startInit() {
        try {
            if (this.initialized.get() || !this.initScheduled.compareAndSet(false, true)) {
                return;
            }
        }
        catch (NullPointerException ex) {
            throw ex;
        }
        Logger.verbose(TrackingDatabaseHelper.tag, TrackingDatabaseHelper.strings[29] + this.databaseName);
        this.executor.submit(new InitTask(this));
    }
    
    /**
     * getWritableDatabase may itself run onCreate or onUpgrade. The first call on this helper then
     * also runs onCreate and sets initialized, which makes isReady true.
     */
    final SQLiteDatabase openDatabase() {
        final SQLiteDatabase writableDatabase = this.getWritableDatabase();
        try {
            if (!this.initialized.get()) {
                this.onCreate(writableDatabase);
                this.initialized.set(true);
            }
            return writableDatabase;
        }
        catch (NullPointerException ex) {
            throw ex;
        }
    }
    
    @Override
    public synchronized StoreHandle createDataStore() {
        try {
            if (!this.isReady()) {
                this.startInit();
                return new PendingStore(this);
            }
        }
        catch (NullPointerException ex) {
            throw ex;
        }
        return new ReadyStore(this);
    }
    
    @Override
    public QueueProvider createQueue() {
        return new QueueStore(this);
    }
}
