/*
 * Writes debug records as pretty-printed JSON, line by line, to a file in the app's files
 * directory, but only when DebugSwitches.debugLogging and enabled are both true. init stores the
 * config, context, session and view tracker and starts a timer that runs SessionInfoLogTask once a
 * second. enable must then be called; the first writeRecord after that opens the file in append
 * mode and tags its lines with the session id. Each log method builds one JSONObject and hands it
 * to writeRecord, which serializes the writes. disable closes the file, so the next write made
 * while enabled reopens it.
 */
package com.apptimize;

import android.content.Context;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.util.Arrays;
import java.util.List;
import java.util.Timer;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * All state is static, and the class is used without instances.
 */
public class DiagnosticLog {
    static final String tag = DiagnosticLog.class.getSimpleName();
	private static ConfigProvider config = null;
	private static Context context = null;
	private static ApptimizeSession session = null;
	private static ActivityViewTracker viewTracker = null;
	static boolean enabled = false;
	private static boolean startupSent = false;
	static long lastTimestamp = 0;
	/**
	 * Created only once; a later init call keeps the timer that already exists.
	 */
	private static Timer flushTimer = null;
	/**
	 * Append stream to the log file. It is null before the first write, after disable and after a
	 * failed open.
	 */
	private static OutputStreamWriter writer = null;
    /**
     * Counts every line written, across all records. Nothing resets it, so each line's number is
     * unique within the process.
     */
    private static int lineCounter = 0;
    /**
     * Read again from the config's session info each time the file is opened.
     */
    private static int sessionId = 0;
    // When set, the debug-log loops stop after their first element.
    static boolean abortLoops = false;

    // Literals are XOR-encoded and decoded once at class load
    private static final String[] strings = new String[]{ // 0-26
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode(""),
            decode("")};

    /**
     * XORs each character with one of five keys chosen by its index modulo 5, so the key sequence
     * repeats every five characters. The result is interned, so equal texts share one String
     * instance.
     */
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int i = 0; i < chars.length; i++) {
            int key;
            switch (i % 5) {
                case 0:
                    key = 46;
                    break;
                case 1:
                    key = 16;
                    break;
                case 2:
                    key = 58;
                    break;
                case 3:
                    key = 119;
                    break;
                default:
                    key = 80;
                    break;
            }
            chars[i] = (char) (chars[i] ^ key);
        }
        return new String(chars).intern();
    }
    
    /**
     * Does nothing unless debugLogging is on. writeRecord uses context and config, and
     * sendSessionInfo uses session and viewTracker, so init must come before them. The timer first
     * fires after 1000 ms and then every 1000 ms. It is made only once, while a repeated init
     * replaces the other four fields.
     */
    public static void init(ConfigProvider newConfig,
                            Context newContext,
                            ApptimizeSession newSession,
                            ActivityViewTracker newViewTracker) {
        if (DebugSwitches.debugLogging) {
            config = newConfig;
            context = newContext;
            session = newSession;
            viewTracker = newViewTracker;
            
            if (flushTimer == null) {
                flushTimer = new Timer();
                flushTimer.schedule(new SessionInfoLogTask(),
                                    1000,
                                    1000);
            }
        }
    }

    /**
     * Only sets the flag. The log file is opened lazily by the first writeRecord after this call.
     */
    public static void enable() {
        enabled = true;
    }

    public static void disable() {
        // Logged before enabled is cleared, because every log method returns early once enabled is
        // false. This makes the message the last record written.
        logMessage(strings[19]);

        enabled = false;

        if (null != writer) {
            try {
                writer.close();
            }
            catch (IOException ex) {
                //noop
            }
            finally {
                // Cleared in finally, so a close that fails still drops the writer and the next
                // enabled write opens a fresh one.
                writer = null;
            }
        }
    }
    
    public static void resetTimestamp() {
        lastTimestamp = 0;
    }

    /**
     * Writes the experiment state once per process, then the current experiment snapshot on every
     * call, then asks the view tracker's event source to refresh. It relies on init having set
     * session and viewTracker.
     */
    public static void sendSessionInfo() {
        if (!DebugSwitches.debugLogging) {
            return;
        }
        if (!enabled) {
            return;
        }
        Log.i(tag, strings[15]);
        if (!startupSent ) {
            ExperimentState state = session.getExperimentState();
            // While the state is still null, startupSent stays false, and the next call tries
            // again.
            if (state != null) {
                logValue(strings[14], state.describe());
                startupSent = true;
            }
        }
        
        ExperimentSnapshot snapshot = session.getExperimentSnapshot();
        if (null != snapshot) {
            logValue(strings[16], snapshot.describe());
        }
        viewTracker.getEventSource().refresh();
    }

    public static void logValue(String s, Object o) {
        logDetailed(s, o, null, null);
    }

    /**
     * Builds one JSON object that maps s to o's text and adds t's text and each non-null element
     * of u, keyed by its index. It then passes the object to writeRecord. A null o is replaced by
     * a fixed placeholder from strings, and a value that contains either of two fixed marker
     * strings is dropped without writing anything.
     */
    public static void logDetailed(String s,
                                   Object o,
                                   Object t,
                                   Object[] u) {
        // Read once at entry. When it is set, the loop stops after u[0]: for a u of length 3, at
        // most key "0" is added.
        boolean stop = abortLoops;
        if (!DebugSwitches.debugLogging) {
            return;
        }
        if (!enabled) {
            return;
        }
        String vString = "";
        if (null == o) {
            vString = strings[25];
        }
        else {
            vString = o.toString();
        }
        if (vString.contains(strings[26])) {
            return;
        }
        if (vString.contains(strings[24])) {
            return;
        }
        try {
            JSONObject win = new JSONObject().put(s, vString);
            if (null != t) {
                win.put("", t.toString());
            }
            if (null != u) {
                for (int i = 0; i < u.length; i++) {
                    if (null != u[i]) {
                        win.put("" + i, u[i].toString());
                    }
                    if (stop) {
                        break;
                    }
                }
            }
            writeRecord("", win);
        }
        catch (JSONException je) {
            // If building the object throws JSONException, an empty object is written in its
            // place, so the call still leaves a record.
            writeRecord("", new JSONObject());
        }
    }

    public static void logWithStack(String s, Object o) {
        logWithStackDetailed(s, o, null, null);
    }

    /**
     * Works like logDetailed but also records the current thread's stack trace, flattened into one
     * string by Arrays.toString. It uses its own placeholder and marker strings.
     */
    public static void logWithStackDetailed(String s,
                                            Object o,
                                            Object t,
                                            Object[] u) {
        boolean stop = abortLoops;
        if (!DebugSwitches.debugLogging) {
            return;
        }
        if (!enabled) {
            return;
        }
        String vString = "";
        if (null == o) {
            vString = strings[20];
        }
        else {
            vString = o.toString();
        }
        if (vString.contains(strings[23])) {
            return;
        }
        if (vString.contains(strings[21])) {
            return;
        }
        try {
            JSONObject win = new JSONObject().put(s, vString)
        	                                 .put(strings[22],
        	                                      Arrays.toString(Thread.currentThread().getStackTrace()));
            if (null != t) {
                win.put("", t.toString());
            }
            if (null != u) {
                for (int i = 0; i < u.length; i++) {
                    if (null != u[i]) {
                        win.put("" + i, u[i].toString());
                    }
                    if (stop) {
                        break;
                    }
                }
            }
            writeRecord("", win);
        }
        catch (JSONException je) {
            writeRecord("", new JSONObject());
        }
    }

    /**
     * Writes the message together with the caller's stack trace. Unlike the other log methods, it
     * filters nothing.
     */
    public static void logMessage(String s) {
        if (!DebugSwitches.debugLogging) {
            return;
        }
        if (!enabled) {
            return;
        }
        try {
            JSONObject win = new JSONObject().put(strings[18], s)
        	                                 .put(strings[17],
        	                                      Arrays.toString(Thread.currentThread().getStackTrace()));
            writeRecord("", win);
        }
        catch (JSONException je) {
            writeRecord("", new JSONObject());
        }
    }

    /**
     * Writes the list's entries as a JSON array of their toJson forms, together with the label s
     * and the stack trace. When abortLoops is set, only the first entry goes into the array.
     */
    public static void logEntries(String s, List<EventItem> l) {
        boolean stop = abortLoops;
        if (!DebugSwitches.debugLogging) {
            return;
        }
        if (!enabled) {
            return;
        }

        try {
            JSONArray jal = new JSONArray();
            for (EventItem entry : l) {
                jal.put(entry.toJson());
                if (stop) {
                    break;
                }
            }
            JSONObject jo = new JSONObject().put(strings[2], s)
                                            .put(strings[1],
                                                 Arrays.toString(Thread.currentThread().getStackTrace()))
                                            .put(strings[0], jal);
            writeRecord("", jo);
        }
        catch (JSONException je) {
            writeRecord("", new JSONObject());
        }
    }

    /**
     * Synchronized on the class, so records from different threads never mix their lines. It
     * returns quietly until init has supplied a context. The first write after enabling opens the
     * log file, and every later write reuses it.
     */
    public static synchronized void writeRecord(String k, JSONObject v) {
        if (!DebugSwitches.debugLogging) {
            return;
        }
        if (!enabled) {
            return;
        }
        if (null == context) {
            return;
        }

        if (null == writer) {
            try {
                Logger.debug(tag, strings[8] + context.getFilesDir().getAbsolutePath());
                File logFile = new File(context.getFilesDir().getAbsolutePath(), strings[5]);
                // Append mode keeps the lines of earlier runs. The charset name comes from
                // strings.
                writer = new OutputStreamWriter(new FileOutputStream(logFile, true), strings[13]);
                System.out.println(strings[3] + writer + strings[7] + logFile);
                // Needs config from init. An exception here is caught below after writer is
                // already open, so logging goes on with the previous session id.
                sessionId = config.getSessionInfo().getSessionId();
                // Runs after writer is set. The nested writeRecord re-enters the lock and writes
                // straight to the file instead of trying to open it again, so this line is the
                // first record of each opened file.
                logMessage(strings[12] + sessionId);
            }
            catch (Exception e) {
                // A failed open leaves writer null: this record is dropped, and the next call
                // tries to open the file again.
                Logger.error(tag, strings[11], e);
            }
        }
        if (null != writer) {
            // Pretty-print the JSON record
            try {
                // Indent 4 spreads the object over several lines of text. That text is split by
                // strings[10], and each piece is written as its own line, prefixed with k, the
                // session id and the line counter. Example: a record split into five pieces that
                // starts at counter 12 leaves the counter at 17.
                String vString = v.toString(4);
                String[] lines = vString.split(strings[10]);
                for (int i = 0; i < lines.length; i++) {
                    String r = k + sessionId + "" + lineCounter + strings[9] + lines[i];
                    ++lineCounter;
                    // Checked for every line because disable does not take this lock and can null
                    // writer while a record is being written. Write errors are ignored so that one
                    // bad line does not stop the rest.
                    if (null != writer) {
                        try {
                            writer.write(r + "\n");
                        }
                        catch (Exception ie) {
                            //noop
                        }
                    }
                }
                try {
                    // Flushed after every record, so its lines reach the file even if close never
                    // happens.
                    writer.flush();
                }
                catch (Exception ie) {
                    //noop
                }
            }
            catch (JSONException e) {
                // Only toString(4) throws here. The record is then reported through Logger with k
                // and v instead of being written.
                Logger.error(tag, strings[4] + k + strings[6] + v, e);
            }
        }
        if (k.startsWith("")) {
            startupSent = true;
        }
        if (!k.startsWith("")) {
            resetTimestamp();
        }
    }
}
