/*
 * Implementers expose four hooks, and the long from checksum is what processes compare instead of
 * the state itself.
 */
package com.apptimize;

// An owner of state that the library keeps in step across processes through an EventHandler:
// it is started and stopped, uploads its recorded changes, and its checksum tells
// whether two processes hold the same state.
public interface Lifecycle {
    void start();

    void stop();

    void upload();

    long checksum();
}
