/*
 * A MessageHandler that ignores published values, updates and broadcasts; getMessenger builds one
 * Messenger on first call, over a Handler bound to the calling thread's Looper, and reuses it
 * afterwards.
 */
package com.apptimize;

import android.os.Handler;
import android.os.Message;
import android.os.Messenger;

public class EmptyMessageHandler extends MessageHandler {
    private Messenger messenger = null;
    @Override
    public void publish(String change, long value) { }

    @Override
    public Messenger getMessenger() {
        if (messenger == null) {
            messenger = new Messenger(new Handler());
        }
        return messenger;
    }

    @Override
    public void onUpdate(Message msg) { }

    @Override
    public void onBroadcast(Message msg) { }
}
