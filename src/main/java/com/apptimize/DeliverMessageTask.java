/*
 * Passes one message to dispatcher.handleMessage as a task, so the message is handled on whichever
 * thread runs the task.
 */
package com.apptimize;

import android.os.Message;

// Hands the message to the dispatcher
class DeliverMessageTask extends Task {
    DeliverMessageTask(AppEventDispatcher dispatcher, Message msg) {
        this.dispatcher = dispatcher;
        this.msg = msg;
    }

    @Override
    public void run() {
        dispatcher.handleMessage(msg);
    }

    final Message msg;
    final AppEventDispatcher dispatcher;
}
