/*
 * Implementors supply rebuild, createDataStore and createQueue. The four default methods are
 * aliases: two return createDataStore's handle for reading, and two return createQueue's provider
 * for writing.
 */
package com.apptimize;

// The tracking database as its users open it: a read session over the stored events and settings, and
// a write session that puts events and settings in. Callers name the two sessions in several ways.
interface TrackingStore {
    void rebuild();

    StoreHandle createDataStore();

    QueueProvider createQueue();

    default StoreHandle beginTransaction() {
        return createDataStore();
    }

    default StoreReader beginRead() {
        return createDataStore();
    }

    default QueueProvider openTransaction() {
        return createQueue();
    }

    default QueueProvider beginWrite() {
        return createQueue();
    }
}
