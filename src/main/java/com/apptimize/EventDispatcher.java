/*
 * sendChange sends a change right away, queueChange holds it until flush, and submit takes a whole
 * Event. start, stop, pause and getStatus control and report the dispatcher's run state.
 */
package com.apptimize;

// The process's sender of its handlers' changes and receiver of the router's control messages
// (AppEventDispatcher; DefaultEventDispatcher before the manager is initialized).
interface EventDispatcher {
    void initialize();

    void sendChange(String name, String type, long value, Object[] args);

    void queueChange(String name, String type, long value, Object[] args);

    void submit(Event event);

    void flush();

    void start();

    void stop();

    void pause();

    int getStatus();
}
