package com.apptimize;

import android.os.Message;

class MessageDispatchTask extends Task {
    final AppEventDispatcher dispatcher;
    final Message message;

    MessageDispatchTask(AppEventDispatcher appEventDispatcher, Message message2) {
        this.dispatcher = appEventDispatcher;
        this.message = message2;
    }

    @Override
    public void run() {
        this.dispatcher.processMessage(this.message);
    }
}
