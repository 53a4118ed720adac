/*
 * Changes the owner makes go out through the TaskCoordinator, either at once (handle) or queued
 * until a flush (record, invoke). Changes from other processes are replayed through reflection
 * while a thread-local flag is set. Because of that flag, owner methods called during a replay do
 * not send the same change back out. Every path ends with the owner's checksum, which the other
 * side compares with its own.
 */
package com.apptimize;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.Map;

// One owner's end of the cross-process state (built by HandlerBuilder, registered by name with the
// coordinator): sends the owner's named changes, with its checksum after each, to the other processes, and
// replays a change received from them by invoking the method registered under the change's name.
public class EventHandler {
    private static final String TAG = EventHandler.class.getSimpleName();

    private final Lifecycle owner;
    private final TaskCoordinator coordinator;
    private final String name;
    private final Map<String, Method> methods;
    /**
     * Set only on the thread running compute, and only while the replayed method runs; a non-null
     * value means a replay is in progress.
     */
    private final ThreadLocal<Boolean> replaying = new ThreadLocal<Boolean>();

    EventHandler(Lifecycle owner, TaskCoordinator coordinator, String name, Map<String, Method> methods) {
        this.owner = owner;
        this.coordinator = coordinator;
        this.name = name;
        // Copied, so later edits to the caller's map do not change which methods can be replayed.
        this.methods = new HashMap<String, Method>(methods);
    }

    // Keeps the change until the coordinator flushes; then the router replays and checks it.
    public void record(String change, long checksum, Object[] args) {
        // Skipped during a replay, so a replayed change is not queued again and does not bounce
        // back and forth between processes.
        if (replaying.get() == null) {
            coordinator.queueChange(name, change, checksum, args);
        }
    }

    // Sends the change to every process now.
    public void handle(String change, long checksum, Object... args) {
        if (replaying.get() == null) {
            coordinator.sendChange(name, change, checksum, args);
        }
    }

    // Has the service process run the change: the router replays it there.
    public void invoke(String change, Object... args) {
        // The change is queued with the owner's checksum as it is now, and the flush sends the
        // queue at once instead of waiting.
        record(change, checksum(), args);
        coordinator.flush();
    }

    // Announces the owner's checksum; the other processes check theirs against it.
    public void process(long checksum) {
        coordinator.publishChecksum(name, checksum);
    }

    // Replays a change of another process and returns the owner's checksum after it.
    public long compute(String change, Object[] args) {
        // Changes are looked up by the name they were registered under. An unknown name is logged,
        // and the current checksum is still returned, so the caller always gets a value to
        // compare.
        Method method = methods.get(change);
        if (method == null) {
            Logger.warn(TAG, name + " has no handler for " + change);
            return checksum();
        }
        // Set before invoking, so any record or handle call the owner makes inside the method is
        // suppressed.
        replaying.set(Boolean.TRUE);
        try {
            method.invoke(owner, args);
        } catch (IllegalAccessException | IllegalArgumentException | InvocationTargetException e) {
            // A failed replay is logged, not thrown, and the owner's checksum is still returned.
            Logger.error(TAG, name + " failed to replay " + change, e);
        } finally {
            // Removed rather than set to false, because record and handle only test for null.
            // Removing also leaves no value behind on a reused thread.
            replaying.remove();
        }
        return checksum();
    }

    long checksum() {
        return owner.checksum();
    }

    // The queue its recorded changes wait in: the coordinator's, which flush() sends.
    public TaskCoordinator getQueue() {
        return coordinator;
    }
}
