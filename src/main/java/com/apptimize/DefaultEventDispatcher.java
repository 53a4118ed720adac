/*
 * Implements EventDispatcher with no-ops. Every change, event, flush and lifecycle call is
 * dropped, and getStatus always reports AppEventDispatcher.STOPPED, so callers see a dispatcher
 * that never started.
 */
package com.apptimize;

// The event dispatcher before the manager is initialized: there is no other process to reach yet, so the
// changes stay in this process.
class DefaultEventDispatcher implements EventDispatcher {
    /**
     * The manager argument is not kept.
     */
    DefaultEventDispatcher(AppTimizeManager manager) {
    }

    @Override
    public void initialize() {
    }

    @Override
    public void sendChange(String name, String type, long value, Object[] args) {
    }

    @Override
    public void queueChange(String name, String type, long value, Object[] args) {
    }

    @Override
    public void submit(Event event) {
    }

    @Override
    public void flush() {
    }

    @Override
    public void start() {
    }

    @Override
    public void stop() {
    }

    @Override
    public void pause() {
    }

    @Override
    public int getStatus() {
        return AppEventDispatcher.STOPPED;
    }
}
