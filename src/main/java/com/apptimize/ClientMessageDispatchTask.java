/*
 * Runs one client-link message by matching its what code to the RemoteMessageHandler callback, and
 * logs any code outside the six known ones as unknown.
 */
package com.apptimize;

import android.os.Message;

// Dispatch a client-class message
class ClientMessageDispatchTask extends Task {
    ClientMessageDispatchTask(ClientMessageHandler handler, Message msg) {
        this.outer = handler;
        this.msg = msg;
    }

    @Override
    public void run() {
        // A nonzero flag lets each case fall through to the next one
        int flag = DispatchFlags.flag;
        // Example: with flag 0, what = SEND (3) calls only handleSend and returns; with a nonzero
        // flag, what = ERROR (5) runs handleError, then handleReset, then the unknown-message
        // warning.
        switch (msg.what) {
            case ClientMessageHandler.CONNECT:
                outer.host.handleConnect(msg);
                if (flag == 0) {
                    return;
                }
            case ClientMessageHandler.DISCONNECT:
                outer.host.handleDisconnect(msg);
                if (flag == 0) {
                    return;
                }
            case ClientMessageHandler.SEND:
                outer.host.handleSend(msg);
                if (flag == 0) {
                    return;
                }
            case ClientMessageHandler.RECEIVE:
                outer.host.handleReceive(msg);
                if (flag == 0) {
                    return;
                }
            case ClientMessageHandler.ERROR:
                outer.host.handleError(msg);
                if (flag == 0) {
                    return;
                }
            case ClientMessageHandler.RESET:
                outer.host.handleReset();
                if (flag == 0) {
                    return;
                }
            default:
                // With flag 0, only codes other than 1 to 6 reach this line.
                ClientMessageHandler.handleUnknownMessage(outer, msg);
                break;
        }
    }

    final Message msg;
    final ClientMessageHandler outer;
}
