/*
 * count is a plain static int shared by every caller, starting at zero.
 */
package com.apptimize;

// Counts session JSON objects built while ProbeFlags.enabled is set.
public class ProbeCounter {
    static int count = 0;
}
