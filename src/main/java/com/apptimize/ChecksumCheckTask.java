/*
 * Holds one checksum mismatch report (a name, the checksum from the message and the local
 * checksum). When run, it hands the report to the executor under the dispatcher's log tag, where
 * ChecksumMismatchLogTask handles it.
 */
package com.apptimize;

// Hands a checksum mismatch report to ChecksumMismatchLogTask
class ChecksumCheckTask extends Task {
    ChecksumCheckTask(AppEventDispatcher dispatcher, String name, long msgChecksum, long myChecksum) {
        this.host = dispatcher;
        this.name = name;
        this.msgChecksum = msgChecksum;
        this.myChecksum = myChecksum;
    }

    @Override
    public void run() {
        // Passes this task itself, so the logging task can read the dispatcher, the name and both
        // checksums from it.
        ThreadUtils.execute(AppEventDispatcher.logTag,
            new ChecksumMismatchLogTask(this));
    }

    final AppEventDispatcher host;
    final String name;
    final long msgChecksum;
    final long myChecksum;
}
