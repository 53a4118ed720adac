/*
 * Tells the listeners in the list given at construction, in list order, that experiments have been
 * processed, after writing a trace entry. The session field is kept but not read by run.
 */
package com.apptimize;

import java.util.List;

class ExperimentsProcessedNotifier extends Task {
    final ApptimizeSession apptimizeSession;
    final List<Apptimize.OnExperimentsProcessedListener> onExperimentsProcessedListenersCopy;
    /**
     * Trace label, prepared once when the class loads and passed to Tracing.trace on each run.
     */
    private static final String traceName;

    static {
        traceName = decode("");
    }

    ExperimentsProcessedNotifier(ApptimizeSession apptimizeSession, List<Apptimize.OnExperimentsProcessedListener> list)
    {
        this.apptimizeSession = apptimizeSession;
        this.onExperimentsProcessedListenersCopy = list;
    }

    // Strings are stored XOR-encoded with a five-character key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        int index = 0;
        if (chars.length > 0) do {
            int key;
            // The key depends on the position modulo 5, for example index 3 takes key 106.
            switch (index % 5) {
                case 0:
                    key = 6;
                    break;
                case 1:
                    key = 33;
                    break;
                case 2:
                    key = 37;
                    break;
                case 3:
                    key = 106;
                    break;
                default:
                    key = 89;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
            index++;
        } while (index < chars.length);
        return new String(chars).intern();
    }

    @Override
    public void run()
    {
        // Debug mode is sampled once before any listener runs, so a listener that changes it does
        // not affect this loop.
        int dbgTrace = Counters.debugMode;
        Tracing.trace(traceName);
        for(Apptimize.OnExperimentsProcessedListener listener : onExperimentsProcessedListenersCopy) {
            listener.onExperimentsProcessed();
            if(dbgTrace != 0) {
                break;
            }
        }
    }
}
