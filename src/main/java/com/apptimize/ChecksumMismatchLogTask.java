/*
 * Reports a checksum mismatch that ChecksumCheckTask holds. It logs a warning and submits a
 * CHECKSUM_MISMATCH event to the dispatcher's event sink. The current process name is looked up
 * once and used in both the log line and the event.
 */
package com.apptimize;

class ChecksumMismatchLogTask extends Task {
    ChecksumMismatchLogTask(ChecksumCheckTask task) {
        this.outer = task;
    }

    @Override
    public void run() {
        // Looked up through the dispatcher's context when the task runs, so it names the process
        // that runs this task.
        String processName = DeviceInfoUtils.getCurrentProcessName(this.outer.host.context);
        // The format arguments are, in order, the name, the process name, the message checksum and
        // the local checksum.
        Logger.warn(AppEventDispatcher.logTag, String.format(logFormat, this.outer.name, processName, this.outer.msgChecksum, this.outer.myChecksum));
        this.outer.host.eventSink.submit(EventCode.CHECKSUM_MISMATCH, new ChecksumMismatchEvent(this, processName));
    }

    final ChecksumCheckTask outer;
    /**
     * Built once at class load by XORing each character with the five-value key below.
     */
    private static final String logFormat;

    static {
        // XOR-decodes the stored text
        char[] data = "".toCharArray();
        int i = 0;
        if (data.length > 0) do {
            data[i] = (char) (data[i] ^ key(i));
            i++;
        } while (i < data.length);
        logFormat = (new String(data)).intern();
    }

    /**
     * XOR key for position i; only i % 5 matters, so key(5) equals key(0).
     */
    private static char key(int i) {
        switch ((i) % 5) {
            case 0: {
                return 48;
            }
            case 1: {
                return 62;
            }
            case 2: {
                return 89;
            }
            case 3: {
                return 49;
            }
            default: {
                return 53;
            }
        }
    }
}
