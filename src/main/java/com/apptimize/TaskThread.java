/*
 * Only names the thread; it adds no behavior to Thread.
 */
package com.apptimize;

// The named thread DeviceInfoUtils.copyToClipboard runs a task on (and joins) when called off the main thread.
class TaskThread extends Thread {
    TaskThread(Runnable task, String name) {
        super(task, name);
    }
}
