package com.apptimize;

// Counts reflective reads.
public class ReflectStats {
    static int readCount = 0;
}
