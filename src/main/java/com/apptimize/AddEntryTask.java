/*
 * Adds one log entry made by the given builder. The route depends on the config as read when the
 * task runs. When the config is enabled, the worker is made ready and the entry is added to its
 * log with the requested delivery mode. Otherwise the builder and mode go to the event sender's
 * request handler under a fixed store key.
 */
package com.apptimize;

// Adds an entry, or hands it to the entry store when the config is disabled
class AddEntryTask extends Task {
    AddEntryTask(
        EventLogWorker worker,
        Builder builder,
        DeliveryMode entryStoreFlushing
    ) {
        this.worker = worker;
        this.entryToAddBuilder = builder;
        this.entryStoreFlushing = entryStoreFlushing;
    }

    @Override
    public void run() {
        // The config is checked at run time, not at construction, so enabling or disabling it
        // before the task runs changes the route.
        if (worker.eventSender.configManager.getConfig().isEnabled()) {
            EventLogWorker.ensureReady(worker);
            EventLogWorker.addEntry(worker, entryToAddBuilder, entryStoreFlushing);
            // With the flag at zero an enabled config stops here; a nonzero flag also hands the
            // same entry to the request handler after it has been added.
            if (FlowFlags.flag == 0) {
                return;
            }
        }
        worker.eventSender.requestHandler.invoke(storeKey, entryToAddBuilder, entryStoreFlushing);
    }

    final Builder entryToAddBuilder;
    final EventLogWorker worker;
    final DeliveryMode entryStoreFlushing;
    /**
     * Set once at class load by the static block below.
     */
    private static final String storeKey;

    static {
        // XOR-decodes the stored text
        char[] data = "".toCharArray();
        int i = 0;
        if (data.length > 0) do {
            // Each character is XORed with key(i), and the key repeats every five positions, so
            // index 7 uses key(2).
            data[i] = (char) (data[i] ^ key(i));
            i++;
        } while (i < data.length);
        storeKey = (new String(data)).intern();
    }

    /**
     * Returns the XOR key for position i from five values chosen by i % 5.
     */
    private static char key(int i) {
        switch ((i) % 5) {
            case 0: {
                return 118;
            }
            case 1: {
                return 83;
            }
            case 2: {
                return 11;
            }
            case 3: {
                return 43;
            }
            default: {
                return 35;
            }
        }
    }
}
