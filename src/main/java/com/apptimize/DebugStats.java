/*
 * A single static counter that starts at zero when the class loads.
 */
package com.apptimize;

// Counts debug events of the view tracker.
public class DebugStats {
    static int count = 0;
}
