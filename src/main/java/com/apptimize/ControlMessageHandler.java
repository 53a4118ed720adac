/*
 * Takes the router's messages on the given looper and runs each one through a ControlMessageTask
 * under AppEventDispatcher's log tag; handleUnknownMessage logs a warning that names a message's
 * code.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// The Handler behind the Messenger a process registers with the router: runs each of the router's messages
// (ControlMessageTask) on its looper thread.
class ControlMessageHandler extends Handler {
    final AppEventDispatcher host;

    ControlMessageHandler(AppEventDispatcher host, Looper looper) {
        super(looper);
        this.host = host;
    }

    @Override
    public void handleMessage(Message msg) {
        ThreadUtils.runWithTag(AppEventDispatcher.logTag, new ControlMessageTask(this, msg));
    }

    static void handleUnknownMessage(ControlMessageHandler handler, Message msg) {
        Logger.warn(AppEventDispatcher.logTag, "unknown control message " + msg.what);
    }
}
