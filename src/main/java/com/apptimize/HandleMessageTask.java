/*
 * Passes one message to the dispatcher's handleMessage as a task, on whichever thread runs it.
 */
package com.apptimize;

import android.os.Message;

// Hands the message to the dispatcher
class HandleMessageTask extends Task {
    HandleMessageTask(AppEventDispatcher dispatcher, Message msg) {
        this.outer = dispatcher;
        this.msg = msg;
    }

    @Override
    public void run() {
        outer.handleMessage(msg);
    }

    final Message msg;
    final AppEventDispatcher outer;
}
