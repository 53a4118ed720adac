/*
 * Holds one mutable static, shared process-wide and read without synchronization.
 */
package com.apptimize;

// Debug switch: when set, list conversions stop after one element.
public class IterationFlags {
    static int singlePass = 0;
}
