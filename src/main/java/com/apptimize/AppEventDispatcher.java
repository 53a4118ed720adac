/*
 * All outgoing traffic runs on ThreadPools.BACKGROUND through task objects. sendChange and submit
 * broadcast at once, while queueChange collects events in batch until flush turns each into an
 * update. status records the ownership state set by start, stop and pause, and disabled silences
 * handleMessage, the single exit to the manager. initialize must run first: it creates the control
 * Messenger that every owner message carries as replyTo.
 */
package com.apptimize;

import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.Process;

import java.util.ArrayList;
import java.util.List;

// The process's side of the cross-process state: registers the process with the router, sends the changes of
// its handlers to the router (as broadcasts now, or batched as updates until flushed), holds the exclusive
// ownership the router grants, and acts on the router's control messages (ControlMessageHandler): checksum
// announcements, state updates, the grant, the registration's acknowledgement and the stop of the service.
class AppEventDispatcher implements EventDispatcher {
    static final String logTag = AppEventDispatcher.class.getSimpleName();
    static final int STOPPED = 0;
    static final int STARTED = 1;
    static final int PAUSED = 2;

    final Context context;
    final ErrorReporter eventSink;
    final AppTimizeManager service;
    /**
     * Volatile so that a disable set on one thread is seen by the background tasks that call
     * handleMessage.
     */
    volatile boolean disabled;
    private volatile int status = STOPPED;
    /**
     * Guarded by its own monitor; queueChange and flush are its only users.
     */
    private final List<Event> batch = new ArrayList<Event>();
    /**
     * Null until initialize runs; owner messages made before then carry no replyTo.
     */
    private Messenger control;

    AppEventDispatcher(AppTimizeManager manager, Context context, ErrorReporter errorReporter) {
        this.service = manager;
        this.context = context;
        this.eventSink = errorReporter;
    }

    // Registers the process, with the Messenger of its control messages, with the router.
    @Override
    public void initialize() {
        // Control messages are handled on the looper of a new MessengerThread, off the caller's
        // thread.
        control = new Messenger(new ControlMessageHandler(this, MessengerThread.create().getLooper()));
        Message msg = ownerMessage(MessageHandler.REGISTER);
        Bundle data = new Bundle();
        // The pid is filed under the router's lookup key at index 5.
        data.putInt(MessageRouter.LOOKUP_KEYS[5], Process.myPid());
        msg.setData(data);
        ThreadPools.BACKGROUND.execute(new HandleMessageTask(this, msg));
    }

    @Override
    public void sendChange(String name, String type, long value, Object[] args) {
        submit(new Event(name, type, value, args));
    }

    @Override
    public void queueChange(String name, String type, long value, Object[] args) {
        synchronized (batch) {
            batch.add(new Event(name, type, value, args));
        }
    }

    // Sends the change to every process now.
    @Override
    public void submit(Event event) {
        ThreadPools.BACKGROUND.execute(new DeliverMessageTask(this, event.toMessage(MessageHandler.BROADCAST)));
    }

    // Sends the batched changes to the router, which replays and checks them.
    @Override
    public void flush() {
        List<Event> events;
        synchronized (batch) {
            // Copying and clearing under the lock, then sending outside it, means changes queued
            // during sending wait for the next flush, and queueChange never waits on the pool.
            events = new ArrayList<Event>(batch);
            batch.clear();
        }
        for (Event event : events) {
            ThreadPools.BACKGROUND.execute(new RelayMessageTask(this, event.toMessage(MessageHandler.UPDATE)));
        }
    }

    // The router granted this process the exclusive ownership.
    @Override
    public void start() {
        // Only records the grant; nothing is sent.
        status = STARTED;
    }

    // Gives the ownership back.
    @Override
    public void stop() {
        // status drops to STOPPED before the release is handed to the pool.
        status = STOPPED;
        ThreadPools.BACKGROUND.execute(new HandleMessageTask(this, ownerMessage(MessageHandler.RELEASE)));
    }

    // Stops the service for good: the router tells every process, which disables the library there.
    @Override
    public void pause() {
        status = PAUSED;
        ThreadPools.BACKGROUND.execute(new HandleMessageTask(this, ownerMessage(MessageHandler.STOP)));
    }

    @Override
    public int getStatus() {
        return status;
    }

    // Sends a message to the router, unless the library is disabled.
    void handleMessage(Message msg) {
        // While disabled, the message is dropped rather than held for later.
        if (!disabled) {
            service.sendMessage(msg);
        }
    }

    // Control message 1 (ControlMessageTask): a MessageDispatchTask checks the announced checksum.
    static void processMessage(AppEventDispatcher dispatcher, Message msg) {
        // Runs the task on the calling thread, not on a pool.
        new MessageDispatchTask(dispatcher, msg).run();
    }

    // A checksum the router announces: checks this process's handler against it.
    void processMessage(Message msg) {
        String name = msg.getData().getString(MessageRouter.LOOKUP_KEYS[2]);
        EventHandler handler = service.getHandler(name);
        // A name with no local handler is ignored.
        if (handler != null) {
            check(name, msg.getData().getLong(MessageRouter.LOOKUP_KEYS[3]), handler.checksum());
        }
    }

    // A change of another process (broadcast, or replayed on registering): replays it here and checks the result.
    void handleStatus(Message msg) {
        Event event = Event.fromBundle(msg.getData());
        EventHandler handler = service.getHandler(event.handlerName);
        // Events carrying this process's pid are skipped, because this process made that change
        // itself.
        if (handler != null && event.pid != Process.myPid()) {
            // compute replays the change and returns the checksum it yields. For example, an event
            // checksum of 42 against a local 42 passes silently, while a local 41 starts a
            // ChecksumCheckTask.
            check(event.handlerName, event.checksum, handler.compute(event.change, event.args));
        }
    }

    // The router registered this process: sends what was batched meanwhile and asks for the ownership.
    void refresh() {
        // Flushing first puts the batched updates on the pool ahead of the ownership request.
        flush();
        ThreadPools.BACKGROUND.execute(new HandleMessageTask(this, ownerMessage(MessageHandler.REQUEST)));
    }

    private void check(String name, long msgChecksum, long myChecksum) {
        // Matching checksums do nothing; a mismatch runs the check task on the calling thread.
        if (msgChecksum != myChecksum) {
            new ChecksumCheckTask(this, name, msgChecksum, myChecksum).run();
        }
    }

    // A message for the router from this process; the router answers to its control Messenger.
    private Message ownerMessage(int what) {
        // arg1 carries the pid and arg2 is 0; Message.obtain takes a message from the platform's
        // pool.
        Message msg = Message.obtain(null, what, Process.myPid(), 0);
        msg.replyTo = control;
        return msg;
    }
}
