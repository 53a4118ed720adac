/*
 * Static wrappers over android.util.Log in which many names share the same level. The name a
 * caller picks changes only which Log method runs, never the tag or message. Overloads taking a
 * Throwable pass it on, so its stack trace is appended to the entry.
 */
package com.apptimize;

import android.util.Log;

// The library's log: each call goes to Android's log at the level its name gives.
public class Logger {
    /**
     * verbose and trace both go to Log.v, so the two cannot be told apart by level.
     */
    static void verbose(String tag, String msg) { Log.v(tag, msg); }
    static void trace(String tag, String msg) { Log.v(tag, msg); }
    /**
     * Six debug-level entry points follow, including logMessage and logThrowable, and all of them
     * call Log.d.
     */
    static void debug(String tag, String msg) { Log.d(tag, msg); }
    static void debug(String tag, String msg, Throwable t) { Log.d(tag, msg, t); }
    static void d(String tag, String msg) { Log.d(tag, msg); }
    static void d(String tag, String msg, Throwable t) { Log.d(tag, msg, t); }
    static void logMessage(String tag, String msg) { Log.d(tag, msg); }
    static void logThrowable(String tag, String msg, Throwable t) { Log.d(tag, msg, t); }
    /**
     * info, notice and log all write at info level.
     */
    static void info(String tag, String msg) { Log.i(tag, msg); }
    static void info(String tag, String msg, Throwable t) { Log.i(tag, msg, t); }
    static void notice(String tag, String msg) { Log.i(tag, msg); }
    static void notice(String tag, String msg, Throwable t) { Log.i(tag, msg, t); }
    static void log(String tag, String msg) { Log.i(tag, msg); }
    /**
     * Warning level, including networkError, so network failures are logged as warnings rather
     * than errors.
     */
    static void warn(String tag, String msg) { Log.w(tag, msg); }
    static void warn(String tag, String msg, Throwable t) { Log.w(tag, msg, t); }
    static void warnException(String tag, String msg, Throwable t) { Log.w(tag, msg, t); }
    static void networkError(String tag, String msg, Throwable t) { Log.w(tag, msg, t); }
    /**
     * error, exception, logException, severe and critical all write at error level through Log.e.
     */
    static void error(String tag, String msg) { Log.e(tag, msg); }
    static void error(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
    static void exception(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
    static void logException(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
    static void severe(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
    static void critical(String tag, String msg) { Log.e(tag, msg); }
    static void critical(String tag, String msg, Throwable t) { Log.e(tag, msg, t); }
    /**
     * Log.wtf records a condition that should never happen, and depending on system settings
     * Android may handle it more severely than an error.
     */
    static void fatal(String tag, String msg) { Log.wtf(tag, msg); }
    static void wtf(String tag, String msg) { Log.wtf(tag, msg); }
}
