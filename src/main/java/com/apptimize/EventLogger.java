/*
 * Forwards arbitrary log events to an EventHandler under a single fixed event name. Each record
 * carries the source lifecycle's current checksum, which ties it to the state it was logged
 * against. The static initializer produces the name once.
 */
package com.apptimize;

public class EventLogger {

    static final String TAG;

    private Lifecycle source;
    private EventHandler handler;

    private final static String eventName;

    // Decodes the event name.
    static {
        // Handles one character per pass, XORing it with a key that cycles through five values by
        // position, then interns the result as the event name.
        char[] chars = "".toCharArray();
        int length = chars.length;
        int pos = 0;
        int limit = length;
        char[] buffer = chars;
        int state;
        if (length == 1) {
            state = 0;
        } else {
            state = 1;
        }
        while (true) {
            if (state == 0) {
                char[] work = buffer;
                int at = pos;
                while (true) {
                    char ch = work[at];
                    int key;
                    switch (pos % 5) {
                        case 0:
                            key = 51;
                            break;
                        case 1:
                            key = 63;
                            break;
                        case 2:
                            key = 37;
                            break;
                        case 3:
                            key = 106;
                            break;
                        default:
                            key = 100;
                            break;
                    }
                    work[at] = (char) (ch ^ key);
                    pos++;
                    if (limit != 0) {
                        break;
                    }
                    work = buffer;
                    at = limit;
                }
                state = 1;
                continue;
            }
            if (limit <= pos) {
                String decoded = new String(buffer).intern();
                eventName = decoded;
                // Assigned only after eventName, at the end of initialization.
                TAG = EventLogger.class.getSimpleName();
                break;
            }
            state = 0;
        }
    }

    EventLogger(Lifecycle source, EventHandler handler) {
        this.source = source;
        this.handler = handler;
    }

    public void log(String event, Object... arguments) {
        // The checksum is read at call time, so it reflects the source's state when log runs; the
        // event and its argument array travel together as one payload.
        handler.record(eventName, source.checksum(), new Object[] {event, arguments});
    }

}
