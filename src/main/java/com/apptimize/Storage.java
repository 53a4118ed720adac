/*
 * Both calls may fail with IOException, which callers have to handle.
 */
package com.apptimize;

import java.io.IOException;

// A lock around the library's stored state: held while a task reads or writes it.
interface Storage {
    void lock() throws IOException;

    void unlock() throws IOException;
}
