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
}
