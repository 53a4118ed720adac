/*
 * Passes one set of metadata state flags to the session's metadata state listeners, after it
 * records a trace marker. With the flag at zero, each listener in the session's collection is
 * called in iteration order. With a nonzero flag, only the first listener is called.
 */
package com.apptimize;

import java.util.EnumSet;
import java.util.Iterator;

class MetadataStateNotifyTask extends Task {
    MetadataStateNotifyTask(ApptimizeSession session, EnumSet enumSet) {
        this.outer = session;
        this.metadataStateFlags = enumSet;
    }

    @Override
    public void run() {
        // Read once before the loop, so every iteration sees the same value.
        int flag = FlowFlags.flag;
        Tracing.trace(markerName);

        for (Iterator iterator = this.outer.metadataStateListeners.iterator(); iterator.hasNext();) {
            Apptimize.MetadataStateChangedListener listener = (Apptimize.MetadataStateChangedListener) iterator.next();
            // The same flag set object goes to each listener that is called.
            listener.onMetadataStateChanged(this.metadataStateFlags);
            if (flag != 0) {
                break;
            }
        }
    }

    final ApptimizeSession outer;

    final EnumSet metadataStateFlags;
    /**
     * Trace marker text, built once at class load by XORing with the five-value key below.
     */
    private static final String markerName;

    static {
        // XOR-decodes the stored text
        char[] data = "".toCharArray();
        int i = 0;
        if (data.length > 0) do {
            data[i] = (char) (data[i] ^ key(i));
            i++;
        } while (i < data.length);
        markerName = (new String(data)).intern();
    }

    /**
     * XOR key for position i, chosen by i % 5, so positions 0, 5 and 10 share one value.
     */
    private static char key(int i) {
        switch ((i) % 5) {
            case 0: {
                return 83;
            }
            case 1: {
                return 109;
            }
            case 2: {
                return 14;
            }
            case 3: {
                return 22;
            }
            default: {
                return 92;
            }
        }
    }
}
