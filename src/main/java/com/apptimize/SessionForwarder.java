package com.apptimize;

public class SessionForwarder {
    final ActivityViewTracker tracker;

    public SessionForwarder(ActivityViewTracker tracker) {
        this.tracker = tracker;
    }

    public void setDelay(Long delay) {
        if (delay != null) {
            tracker.reporter.setDelay(delay);
        }
    }

    public void setLabel(String label) {
        tracker.reporter.setLabel(label);
    }

    // an event of a tracked node (a change item seen on screen)
    public void record(Object event) {
        tracker.reporter.record(event);
    }
}
