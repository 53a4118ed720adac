/*
 * Runs on the router's looper thread, so every router call below happens on that one thread, one
 * message at a time. PUBLISH carries its key and value in the message's data bundle, and any other
 * code falls through to the router's own handleMessage.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Looper;
import android.os.Message;

// The router's Handler, on its looper thread: hands each message to the router member its code names.
class RouterHandler extends Handler {
    private final MessageRouter router;

    RouterHandler(MessageRouter router, Looper looper) {
        super(looper);
        this.router = router;
    }

    @Override
    public void handleMessage(Message msg) {
        switch (msg.what) {
            case MessageHandler.REGISTER:
                router.register(msg);
                break;
            case MessageHandler.REQUEST:
                router.handleRequest(msg);
                break;
            case MessageHandler.RELEASE:
                router.handleRelease(msg);
                break;
            case MessageHandler.STOP:
                router.notifyStopped();
                break;
            case MessageHandler.PUBLISH:
                // A missing key reads as null and a missing value as 0, which is what Bundle's
                // getters return for absent entries.
                router.publish(msg.getData().getString(MessageHandler.KEY), msg.getData().getLong(MessageHandler.VALUE));
                break;
            default:
                router.handleMessage(msg);
                break;
        }
    }
}
