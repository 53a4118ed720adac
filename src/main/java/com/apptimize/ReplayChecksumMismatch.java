/*
 * A value object for the mismatch, whose toString formats it for logs as the handler name, change,
 * arguments and both checksums.
 */
package com.apptimize;

import java.util.Arrays;

// What the router reports when a change it replayed gives another checksum than the sender's.
class ReplayChecksumMismatch {
    final String handlerName;
    final String change;
    final Object[] args;
    final long senderChecksum;
    final long routerChecksum;

    ReplayChecksumMismatch(MessageRouter router, String handlerName, String change, Object[] args, long senderChecksum, long routerChecksum) {
        this.handlerName = handlerName;
        this.change = change;
        this.args = args;
        this.senderChecksum = senderChecksum;
        this.routerChecksum = routerChecksum;
    }

    @Override
    public String toString() {
        // Handler "H", change "c", args {1, "a"} and checksums 5 and 6 give "H.c[1, a]: sender 5,
        // router 6", and null args print as "null".
        return handlerName + "." + change + Arrays.toString(args) + ": sender " + senderChecksum + ", router " + routerChecksum;
    }
}
