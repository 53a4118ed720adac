/*
 * A single mutable static int, shared process-wide and unsynchronized.
 */
package com.apptimize;

// Counts cache-key hash computations while TaskRequest.count is set.
public class KeyStats {
    static int hashCount = 0;
}
