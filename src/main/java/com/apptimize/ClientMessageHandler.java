/*
 * Takes the client link's messages on the given looper and passes each to a
 * ClientMessageDispatchTask, which picks the RemoteMessageHandler callback by the message code.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// The Handler of a client process's link to the router: runs the link's events (ClientMessageDispatchTask) one at
// a time on its looper thread.
class ClientMessageHandler extends Handler {
    /**
     * These are the what codes that ClientMessageDispatchTask switches on; any other code ends in
     * handleUnknownMessage.
     */
    static final int CONNECT = 1;
    static final int DISCONNECT = 2;
    static final int SEND = 3;
    static final int RECEIVE = 4;
    static final int ERROR = 5;
    static final int RESET = 6;

    final RemoteMessageHandler host;

    ClientMessageHandler(RemoteMessageHandler host, Looper looper) {
        super(looper);
        this.host = host;
    }

    @Override
    public void handleMessage(Message msg) {
        // Each message is wrapped in a task that runs under MessageHandler.TAG, the same tag the
        // unknown-code warning uses.
        ThreadUtils.runWithTag(MessageHandler.TAG, new ClientMessageDispatchTask(this, msg));
    }

    static void handleUnknownMessage(ClientMessageHandler handler, Message msg) {
        Logger.warn(MessageHandler.TAG, "unknown client message " + msg.what);
    }
}
