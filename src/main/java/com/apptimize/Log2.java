package com.apptimize;

// The second name under which files call the library's log.
public class Log2 {
    // When set, the debug-log loops stop after their first element.
    static boolean abortLoops = false;

    static void trace(String tag, String msg) { Logger.trace(tag, msg); }
    static void verbose(String tag, String msg) { Logger.verbose(tag, msg); }
    static void debug(String tag, String msg) { Logger.debug(tag, msg); }
    static void s(String tag, String msg) { Logger.debug(tag, msg); }
    static void info(String tag, String msg) { Logger.info(tag, msg); }
    static void infoWithException(String tag, String msg, Throwable t) { Logger.info(tag, msg, t); }
    static void note(String tag, String msg) { Logger.notice(tag, msg); }
    static void notice(String tag, String msg) { Logger.notice(tag, msg); }
    static void warn(String tag, String msg) { Logger.warn(tag, msg); }
    static void warn(String tag, String msg, Throwable t) { Logger.warn(tag, msg, t); }
    static void c(String tag, String msg, Throwable t) { Logger.warn(tag, msg, t); }
    static void e(String tag, String msg, Throwable t) { Logger.error(tag, msg, t); }
    static void error(String tag, String msg) { Logger.error(tag, msg); }
    static void error(String tag, String msg, Throwable t) { Logger.error(tag, msg, t); }
}
