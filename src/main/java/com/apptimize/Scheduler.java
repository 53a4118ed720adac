/*
 * A single-method delegate: each call hands over one list of change items.
 */
package com.apptimize;

import java.util.List;

// Takes visual changes whose resources are to be loaded in the background (TaskRunner's delegate).
interface Scheduler {
    void schedule(List<EventItem> items);
}
