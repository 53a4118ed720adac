/*
 * Makes the worker ready, then has it send the given list of entries over the given HTTP
 * connection. Both the list and the connection are set at construction and passed on unchanged.
 */
package com.apptimize;

import java.net.HttpURLConnection;
import java.util.List;

// Handles the entries posted over the given connection
class PostEntriesTask extends Task {
    PostEntriesTask(
        EventLogWorker worker,
        List list,
        HttpURLConnection connection
    ) {
        this.outer = worker;
        this.entries = list;
        this.connection = connection;
    }

    @Override
    public void run() {
        EventLogWorker.ensureReady(outer);
        outer.sendEntries(entries, connection);
    }

    final HttpURLConnection connection;
    final EventLogWorker outer;
    final List entries;
}
