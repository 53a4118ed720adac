/*
 * Runs as a task that hands its stored Android Message to the dispatcher's processMessage on
 * whichever thread runs the task.
 */
package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends Task {
    final AppEventDispatcher dispatcher;
    final Message message;

    MessageDispatchTask(AppEventDispatcher dispatcher, Message message) {
        this.dispatcher = dispatcher;
        this.message = message;
    }

    @Override
    public void run() {
        this.dispatcher.processMessage(this.message);
    }
}
