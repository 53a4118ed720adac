/*
 * Every entry point, the binder callbacks as well as outgoing and incoming messages, is turned
 * into a ClientMessageHandler message on a looper from MessengerThread, and each handle method
 * serves one of those message kinds. The latest REGISTER message is kept apart from pending and
 * sent first on every connect. A failed send drops the Messenger, queues the message again unless
 * it is a REGISTER, and posts ERROR, and handling that error posts RESET, which binds afresh.
 */
package com.apptimize;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.List;

// The MessageHandler of a process that is not the service process: binds to ApptimizeService and sends the
// messages for the router through the Messenger it returns, keeping them while it is not connected and
// registering again on each connection.
class RemoteMessageHandler extends MessageHandler implements ServiceConnection {
    private final Context context;
    private final ClientMessageHandler handler;
    /**
     * Messages sent while disconnected, kept in send order; REGISTER messages are never added
     * here.
     */
    private final List<Message> pending = new ArrayList<Message>();
    /**
     * The latest REGISTER message, sent again on each connection.
     */
    private Message registration;
    /**
     * volatile because getMessenger may read it outside the handler's thread; it is null whenever
     * there is no connection.
     */
    private volatile Messenger messenger;
    /**
     * Whether the last bindService call succeeded, so a reset unbinds only a binding that was
     * made.
     */
    private boolean bound;

    RemoteMessageHandler(Context context) {
        this.context = context;
        this.handler = new ClientMessageHandler(this, MessengerThread.create().getLooper());
        // Binding starts at construction, and until a connection arrives, sends are queued.
        bind();
    }

    private void bind() {
        // bindService returns false when the service can't be bound, and that result is kept in
        // bound.
        bound = context.bindService(new Intent(context, ApptimizeService.class), this, Context.BIND_AUTO_CREATE);
    }

    @Override
    public void onServiceConnected(ComponentName name, IBinder binder) {
        // The binder travels as the message's object, so handleConnect builds the Messenger on the
        // handler's thread.
        handler.obtainMessage(ClientMessageHandler.CONNECT, binder).sendToTarget();
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
        handler.obtainMessage(ClientMessageHandler.DISCONNECT).sendToTarget();
    }

    @Override
    public Messenger getMessenger() {
        return messenger;
    }

    @Override
    public void sendMessage(Message msg) {
        // Message.obtain copies msg, because the caller may recycle the original after this
        // returns.
        handler.obtainMessage(ClientMessageHandler.SEND, Message.obtain(msg)).sendToTarget();
    }

    @Override
    public void handleMessage(Message msg) {
        handler.obtainMessage(ClientMessageHandler.RECEIVE, Message.obtain(msg)).sendToTarget();
    }

    @Override
    public void publish(String key, long value) {
        publishChecksum(key, value);
    }

    @Override
    public void onUpdate(Message msg) {
        // Updates and broadcasts take the same path as any outgoing message, so they are queued
        // while disconnected.
        sendMessage(msg);
    }

    @Override
    public void onBroadcast(Message msg) {
        sendMessage(msg);
    }

    void handleConnect(Message msg) {
        messenger = new Messenger((IBinder) msg.obj);
        if (registration != null) {
            // The kept registration is delivered before the queued messages, so it reaches the
            // router ahead of them.
            deliver(registration);
        }
        // messenger is checked again on each round, because a failed deliver clears it and puts
        // the message back in pending, which ends the loop instead of spinning.
        while (messenger != null && !pending.isEmpty()) {
            deliver(pending.remove(0));
        }
    }

    void handleDisconnect(Message msg) {
        messenger = null;
    }

    void handleSend(Message msg) {
        Message out = (Message) msg.obj;
        // Each REGISTER replaces the kept registration, so only the latest one is resent on later
        // connects.
        if (out.what == REGISTER) {
            registration = out;
        }
        if (messenger != null) {
            deliver(out);
        } else if (out.what != REGISTER) {
            pending.add(out);
        }
    }

    // A message for the router from this process.
    void handleReceive(Message msg) {
        // The base MessageHandler's handling is called instead of this class's override, which
        // would post the message back here again.
        super.handleMessage((Message) msg.obj);
    }

    void handleError(Message msg) {
        Logger.error(TAG, "the link to the router failed", (Throwable) msg.obj);
        // The reset is posted rather than run here, so it comes after the messages already queued
        // on the handler.
        handler.obtainMessage(ClientMessageHandler.RESET).sendToTarget();
    }

    // Binds to the service again.
    void handleReset() {
        messenger = null;
        // Unbinds only when the last bind succeeded, then binds again; the new bind's result sets
        // bound again.
        if (bound) {
            context.unbindService(this);
        }
        bind();
    }

    private void deliver(Message out) {
        try {
            // Only called with a non-null messenger: handleSend checks it first, and handleConnect
            // sets it or checks it before each delivery.
            messenger.send(out);
        } catch (RemoteException e) {
            messenger = null;
            // A REGISTER is not queued again, because the kept registration covers it on the next
            // connect.
            if (out.what != REGISTER) {
                pending.add(out);
            }
            handler.obtainMessage(ClientMessageHandler.ERROR, e).sendToTarget();
        }
    }
}
