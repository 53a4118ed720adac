/*
 * Routes incoming updates and broadcasts by message code to the subclass hooks, and sends outgoing
 * messages through the subclass's messenger. publishChecksum packs a key and a long into the
 * bundle of a PUBLISH message.
 */
package com.apptimize;

import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

// A process's end of the cross-process messaging: the router in the service process (MessageRouter), the
// router's client in the other processes (RemoteMessageHandler), nothing before the manager is initialized
// (EmptyMessageHandler). Messages for the router go through getMessenger().
public abstract class MessageHandler {
    static final String TAG = MessageHandler.class.getSimpleName();

    // The codes of the messages for the router (RouterHandler)
    static final int REGISTER = 1;
    static final int UPDATE = 2;
    static final int BROADCAST = 3;
    static final int REQUEST = 4;
    static final int RELEASE = 5;
    static final int STOP = 6;
    static final int PUBLISH = 7;
    static final String KEY = "key";
    static final String VALUE = "value";

    public abstract Messenger getMessenger();

    public abstract void publish(String key, long value);

    public abstract void onUpdate(Message msg);

    public abstract void onBroadcast(Message msg);

    // Handles an update or a broadcast for the router.
    public void handleMessage(Message msg) {
        // Other codes, such as REGISTER or STOP, are ignored here.
        if (msg.what == UPDATE) {
            onUpdate(msg);
        } else if (msg.what == BROADCAST) {
            onBroadcast(msg);
        }
    }

    // Sends the message to the router.
    public void sendMessage(Message msg) {
        try {
            // A RemoteException, for example when the receiving process has died, is logged with
            // the message code and not rethrown, so the message is lost.
            getMessenger().send(msg);
        } catch (RemoteException e) {
            Logger.error(TAG, "send failed: " + msg.what, e);
        }
    }

    // Has the router announce the value under the key to the other processes (publish).
    public void publishChecksum(String key, long value) {
        Bundle data = new Bundle();
        data.putString(KEY, key);
        data.putLong(VALUE, value);
        // Message.obtain takes a message from Android's pool; no target handler is set because the
        // messenger delivers it.
        Message msg = Message.obtain(null, PUBLISH);
        msg.setData(data);
        sendMessage(msg);
    }
}
