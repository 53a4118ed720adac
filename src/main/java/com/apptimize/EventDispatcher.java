package com.apptimize;

// The process's sender of its handlers' changes and receiver of the router's control messages
// (AppEventDispatcher; DefaultEventDispatcher before the manager is initialized).
interface EventDispatcher {
    void initialize();

    void trackEvent(String name, String type, long value, Object[] args);

    void trackBatchedEvent(String name, String type, long value, Object[] args);

    void submit(Event event);

    void flush();

    void start();

    void stop();

    void pause();

    int getStatus();
}
