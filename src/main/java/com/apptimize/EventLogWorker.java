/*
 * Holds the worker's state: the user id and whitelist stamped on each new entry, a stopped flag,
 * and a slot for a pending latch. Tasks call the static helpers with the worker as an argument.
 * addEntry builds an event and buffers it, release stops the worker and flushes, and sendEntries
 * removes posted entries from the store in one transaction.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicReference;

import org.json.JSONObject;

// The event log worker: tracked events become stored entries (stamped with the user id and the experiments
// it holds) and posted entries leave the store. Its tasks (AddEntryTask, PostEntriesTask, ...) run one after
// another on the EventSender's TaskDispatcher; DefaultSenderBackend, the same object, posts them.
class EventLogWorker {
    static final String TAG = EventLogWorker.class.getSimpleName();

    final EventSender eventSender;
    /**
     * Holds at most one latch at a time; AtomicReference lets threads swap or clear it without
     * locking.
     */
    private final AtomicReference<CountDownLatch> pendingLatch = new AtomicReference<CountDownLatch>();
    /**
     * Replaced, never edited, by applyWhitelist; each new entry is built with whichever set is
     * current.
     */
    private Set<VariantInfo> whitelist = new HashSet<VariantInfo>();
    String userId;
    /**
     * volatile, so a change made on one thread is seen by other threads without locking.
     */
    volatile boolean stopped;

    EventLogWorker(EventSender eventSender) {
        this.eventSender = eventSender;
    }

    // Runs the task on the dispatcher the EventSender was handed, after the tasks posted before it.
    void execute(Task task) {
        eventSender.taskDispatcher.submit(new TaskRequest(task));
    }

    // Every task first checks that it runs where the tracking store is kept.
    static void ensureReady(EventLogWorker worker) {
        worker.eventSender.configManager.environment().check();
    }

    static void setStarted(EventLogWorker worker, boolean started) {
        // Stored inverted: started true clears stopped.
        worker.stopped = !started;
    }

    static AtomicReference<CountDownLatch> getPendingLatch(EventLogWorker worker) {
        return worker.pendingLatch;
    }

    static void applyWhitelist(EventLogWorker worker, Set<VariantInfo> experiments) {
        // Copies the set, so later edits to the caller's set do not reach entries built
        // afterwards.
        worker.whitelist = new HashSet<VariantInfo>(experiments);
    }

    // Buffers the event; a PRIMARY one is written to the store at once, the rest with the buffer's next flush.
    static void addEntry(EventLogWorker worker, Builder<?, ?> builder, DeliveryMode mode) {
        EventBuffer buffer = worker.eventSender.eventBuffer;
        // Built with the userId and whitelist current at this call.
        buffer.add(builder.build(worker.userId, worker.whitelist));
        // Example: a PRIMARY event writes itself and everything buffered before it now; any other
        // mode waits for the buffer's next flush.
        if (mode == DeliveryMode.PRIMARY) {
            buffer.flush();
        }
    }

    // Stops taking events and writes out what is buffered.
    static void release(EventLogWorker worker) {
        worker.stopped = true;
        worker.eventSender.eventBuffer.flush();
    }

    // The entries were posted over the connection: they leave the store.
    void sendEntries(List<JSONObject> entries, HttpURLConnection connection) {
        QueueProvider store = eventSender.storage.getStore().openTransaction();
        // setTransactionSuccessful is reached only when delete returns, and endTransaction runs
        // either way from finally.
        try {
            store.delete(entries);
            store.setTransactionSuccessful();
        } finally {
            store.endTransaction();
        }
        // The connection is used here only to name its URL in the log line.
        Logger.debug(TAG, "posted " + entries.size() + " events to " + connection.getURL());
    }
}
