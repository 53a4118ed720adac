/*
 * enabled is a plain static int shared by every caller, starting at 0.
 */
package com.apptimize;

// Debug switch of the session JSON probe.
public class ProbeFlags {
    static int enabled = 0;
}
