/*
 * Holds one static int, zero by default, that the tasks read as a switch. It is not final, so it
 * can be changed at run time.
 */
package com.apptimize;

// Debug switch of the notify and log-entry tasks; 0 runs them in full.
public class FlowFlags {
    static int flag = 0;
}
