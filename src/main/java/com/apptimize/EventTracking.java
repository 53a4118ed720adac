/*
 * Holds the callback interface the app implements: report receives an event code with a data map,
 * and reportWithoutData receives the code alone.
 */
package com.apptimize;

import java.util.Map;

// What the app hands in to hear of the library's own events.
public class EventTracking {
    public interface EventReportingCallback {
        void report(EventCode code, Map<Object, Object> data);

        void reportWithoutData(EventCode code);
    }
}
