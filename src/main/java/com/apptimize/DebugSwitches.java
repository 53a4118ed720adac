/*
 * Static flags that other classes read to turn on debug behaviour. DiagnosticLog checks
 * debugLogging before it does any work at all.
 */
package com.apptimize;

// Build-time switches of the library; all off in a release build.
public class DebugSwitches {
    static boolean debugLogging = false;
    static boolean disableHooks = false;
    static boolean dumpDexLogs = false;
    static boolean debugTriggers = false;
    static boolean useStorageDirectory = false;
    static boolean logViewStrings = false;
    static boolean hookTracing = false;
    // Counts calls down to a forced failure; 0 never fails.
    static int failCountdown = 0;
    static RolloutStage forcedRolloutStage = RolloutStage.NONE;
}
