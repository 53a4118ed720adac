/*
 * StoreHandle builds on it, adding event reads and defaults for commit and close.
 */
package com.apptimize;

// A read session on the stored settings: a value by key, then commit and close.
interface StoreReader {
    String get(String key);

    void commit();

    void close();
}
