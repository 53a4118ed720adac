/*
 * Holds one handler's checksum as received from another process next to the one computed here,
 * with the handler and process names, for reporting.
 */
package com.apptimize;

// The payload of a CHECKSUM_MISMATCH report: a handler whose checksum here differs from another process's.
class ChecksumMismatchEvent {
    final String handlerName;
    final String processName;
    final long msgChecksum;
    final long myChecksum;

    /**
     * Every value is copied from the log task's handler when the event is made, so later changes
     * to the handler do not alter the event.
     */
    ChecksumMismatchEvent(ChecksumMismatchLogTask task, String processName) {
        this.handlerName = task.outer.name;
        this.processName = processName;
        this.msgChecksum = task.outer.msgChecksum;
        this.myChecksum = task.outer.myChecksum;
    }

    @Override
    public String toString() {
        return handlerName + " in " + processName + ": received " + msgChecksum + ", here " + myChecksum;
    }
}
