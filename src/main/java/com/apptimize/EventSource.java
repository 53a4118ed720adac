/*
 * Implementations take SourceListeners, which are told of the app's custom events.
 */
package com.apptimize;

// A source of the app's custom events that EventReporter can follow (listenTo).
interface EventSource {
    void addListener(SourceListener listener);
}
