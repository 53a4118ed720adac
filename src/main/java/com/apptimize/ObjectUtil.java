/*
 * Compares two values for equality while tolerating null: two nulls are equal, and a null never
 * equals a non-null.
 */
package com.apptimize;

public class ObjectUtil {
    static boolean areEqual(Object a, Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
