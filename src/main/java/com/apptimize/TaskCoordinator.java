/*
 * Callers register a handler under a name with addHandler; a name is also the first argument of
 * sendChange and queueChange. queueChange together with flush batches changes, whereas sendChange
 * sends at once.
 */
package com.apptimize;

// The process-wide coordinator that the library's parts are handed: whether the library is enabled,
// the check that a call runs where it may, a storage-locked executor, and the registry of the named
// cross-process handlers.
public interface TaskCoordinator {
    void addHandler(String name, EventHandler handler);

    void flush();

    // Runs the task before it returns.
    void execute(Task task);

    boolean isEnabled();

    void check();

    // Sends a handler's change to the other processes now; queueChange keeps it until flush().
    void sendChange(String name, String type, long value, Object[] args);

    void queueChange(String name, String type, long value, Object[] args);

    // Announces a handler's checksum to the other processes.
    void publishChecksum(String key, long value);
}
