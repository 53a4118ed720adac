/*
 * addListener registers an ActivityListener, and dispatch delivers one HookEvent.
 */
package com.apptimize;

// Where the view layer hears of activities and hooked calls (LifecycleHost).
interface EventSink {
    void addListener(ActivityListener listener);

    void dispatch(HookEvent event);
}
