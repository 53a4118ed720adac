/*
 * Pairs a TaskRequest with a done flag, which starts false, for the ThreadDispatcher that owns it.
 */
package com.apptimize;

class PendingEntry {

    PendingEntry(final ThreadDispatcher outer_, final TaskRequest request_) {
        super();
        outer = outer_;
        done = false;
        request = request_;
    }

    final ThreadDispatcher outer;

    boolean done;
    TaskRequest request;
}
