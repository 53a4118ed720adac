/*
 * Routes values between the app's processes over Android Messengers. Clients register with their
 * pid and reply Messenger; broadcasts are forwarded to every live client and cached so that later
 * registrants get them replayed. Updates record which processes reported on each experiment, and a
 * lone remote report is checked against the value computed here. publish sends a value to the
 * other clients and clears the report set for that key. A single owner slot is granted and
 * released through request and release messages.
 */
package com.apptimize;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Bundle;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.os.TransactionTooLargeException;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

class MessageRouter extends MessageHandler {
    final static String TAG = MessageRouter.class.getSimpleName();

    private final AppTimizeManager manager;

    private final Context context;
    private final ErrorReporter dispatcher;
    /**
     * This process's id, used to skip itself in publish and to tell local updates from remote ones
     * in onUpdate.
     */
    private final int pid;

    private Set<Integer> pids = new HashSet<Integer>();
    /**
     * Keyed by the pid from register, so a process that registers again replaces its old
     * Messenger; entries are pruned together with pids.
     */
    private Map<Integer, Messenger> clients = new HashMap<Integer, Messenger>();
    /**
     * Holds the latest broadcast bundle per key, so a new registrant gets only the newest bundle
     * for each key, in HashMap order rather than arrival order.
     */
    private Map<String, Bundle> pendingData = new HashMap<String, Bundle>();
    private Messenger messenger = null;
    private MessengerThread messageSource;
    /**
     * Set only by notifyStopped; no method here resets it.
     */
    private boolean paused = false;
    /**
     * Experiment name to the pids that reported updates since the last publish of that name
     * cleared the set.
     */
    private Map<String, Set<Integer>> subscribers = new HashMap<String, Set<Integer>>();
    /**
     * Pid-style id of the holder of the owner slot; 0 means no holder.
     */
    private int owner = 0;

    static final String[] LOOKUP_KEYS = {decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""), decode(""),};

    // Strings are stored XOR-obfuscated with a repeating five-value key
    private static String decode(String encoded) {
        char[] chars = encoded.toCharArray();
        for (int index = 0; index < chars.length; index++) {
            int key;
            switch (index % 5) {
                case 0:
                    key = 29;
                    break;
                case 1:
                    key = 48;
                    break;
                case 2:
                    key = 41;
                    break;
                case 3:
                    key = 37;
                    break;
                default:
                    key = 86;
                    break;
            }
            chars[index] = (char) (chars[index] ^ key);
        }
        return new String(chars).intern();
    }

    public MessageRouter(AppTimizeManager appTimizeManager, Context context, ErrorReporter dispatcher) {
        this.manager = appTimizeManager;
        this.context = context;
        this.dispatcher = dispatcher;
        this.pid = android.os.Process.myPid();
    }

    @Override
    public Messenger getMessenger() {
        // The thread and Messenger are made on first call, so incoming messages reach
        // RouterHandler on that thread's looper.
        if (messenger == null) {
            messageSource = MessengerThread.create();
            messenger = new Messenger(new RouterHandler(this, messageSource.getLooper()));
        }
        return messenger;
    }

    /**
     * Creates an empty set on first lookup and returns the live set, so callers' add and clear
     * change the map directly.
     */
    private Set<Integer> subscribersFor(String experimentName) {
        if (!subscribers.containsKey(experimentName)) {
            subscribers.put(experimentName, new HashSet<Integer>());
        }
        return subscribers.get(experimentName);
    }

    private void sendSafely(Messenger messenger, Message msg) {
        boolean retry = true;
        for (int i = 0; retry && i < 3; ++i) {
            retry = false;
            try {
                // A fresh copy is sent on each attempt, so a retry never resends a Message that
                // was already handed off.
                messenger.send(Message.obtain(msg));
            } catch (RemoteException e) {
                // Only an oversized transaction is retried, up to three attempts 30 ms apart;
                // after the third it stops without logging, and any other RemoteException is
                // logged and not retried.
                if (TransactionTooLargeException.class.isAssignableFrom(e.getClass())) {
                    retry = true;
                    try {
                        Thread.sleep(30);
                    } catch (InterruptedException ignored) {
                    }
                } else {
                    Logger.error(TAG, LOOKUP_KEYS[4], e);
                }
            }
        }
    }

    /**
     * Acknowledges with what 4, then either reports the stopped state with what 5 and skips
     * replay, or replays each cached broadcast with what 2.
     */
    public void register(Message msg) {
        int pid = msg.getData().getInt(LOOKUP_KEYS[5]);
        pids.add(pid);
        clients.put(pid, msg.replyTo);
        Message acknowledgement = Message.obtain();
        acknowledgement.what = 4;
        sendSafely(msg.replyTo, acknowledgement);
        if (paused) {
            Message stoppedNotification = Message.obtain();
            stoppedNotification.what = 5;
            sendSafely(msg.replyTo, stoppedNotification);
            return;
        }
        for (Map.Entry<String, Bundle> data : pendingData.entrySet()) {
            Message replay = Message.obtain();
            replay.what = 2;
            replay.setData(data.getValue());
            sendSafely(msg.replyTo, replay);
        }
    }

    @Override
    public void onUpdate(Message msg) {
        Bundle data = msg.getData();
        String experimentName = data.getString(LOOKUP_KEYS[9]);
        EventHandler handler = manager.getHandler(experimentName);
        String variableName = data.getString(LOOKUP_KEYS[8]);
        long variableValue = data.getLong(LOOKUP_KEYS[10]);
        Object[] arguments = (Object[]) data.getSerializable(LOOKUP_KEYS[12]);
        int senderPid = data.getInt(LOOKUP_KEYS[11]);
        // The sender is recorded before the check, so size 1 below means it is the only process
        // that has reported on this experiment since the last publish.
        subscribersFor(experimentName).add(senderPid);
        if (senderPid != pid) {
            long currentValue = handler.compute(variableName, arguments);
            if (subscribersFor(experimentName).size() == 1) {
                if (variableValue != currentValue) {
                    // Adding this process makes the set size 2, so later mismatches for the
                    // experiment are not reported until publish clears it. Example: set {1234},
                    // remote 5, local 7 gives one warning and one report, and the set becomes
                    // {1234, own pid}.
                    subscribersFor(experimentName).add(pid);
                    Logger.warn(TAG, String.format(LOOKUP_KEYS[13], variableName, experimentName, Arrays.toString(arguments), variableValue, currentValue));
                    dispatcher.report(ErrorCode.VALUE_MISMATCH, new ReplayChecksumMismatch(this, experimentName, variableName, arguments, variableValue, currentValue));
                }
            }
        }
        // Runs for local and remote updates alike.
        handler.getQueue().flush();
    }

    @Override
    public void onBroadcast(Message msg) {
        // The copy is forwarded as what 2, the code register uses for replays, so live clients and
        // later registrants get the same kind of message.
        Message update = Message.obtain(msg);
        update.what = 2;
        pruneDeadProcesses();
        for (Messenger messenger : clients.values()) {
            sendSafely(messenger, update);
        }
        Bundle data = msg.getData();
        // Stored after forwarding; a later broadcast with the same two strings replaces it.
        pendingData.put(data.getString(LOOKUP_KEYS[6]) + "" + data.getString(LOOKUP_KEYS[7]), data);
    }

    /**
     * Grants when the slot is free or already held by the caller. Example: owner 0, request 7
     * gives owner 7 and reply 1; a request from 9 then gets 0 until 7 releases.
     */
    final void handleRequest(Message msg) {
        Message reply = Message.obtain();
        reply.what = 3;
        reply.arg1 = 0;
        if (owner == msg.arg1 || owner == 0) {
            owner = msg.arg1;
            reply.arg1 = 1;
        }
        sendSafely(msg.replyTo, reply);
    }

    final void handleRelease(Message msg) {
        // A release from anyone other than the current owner is ignored.
        if (owner == msg.arg1) {
            owner = 0;
        }
    }

    final void notifyStopped() {
        // Runs once; clients that register later learn of the stop from register instead.
        if (!paused) {
            paused = true;
            Message stoppedNotification = Message.obtain();
            stoppedNotification.what = 5;
            for (Messenger client : clients.values()) {
                sendSafely(client, stoppedNotification);
            }
        }
    }

    private void pruneDeadProcesses() {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(LOOKUP_KEYS[0]);
        List<ActivityManager.RunningAppProcessInfo> processes = activityManager.getRunningAppProcesses();
        // With no process list, nothing is pruned and every client is kept.
        if (processes == null) {
            Logger.warn(TAG, LOOKUP_KEYS[1]);
            return;
        }
        Set<Integer> livePids = new HashSet<Integer>();
        for (ActivityManager.RunningAppProcessInfo process : processes) {
            livePids.add(process.pid);
        }
        // Walks pids, not clients, and removes each dead pid from both, relying on register adding
        // to both together.
        for (Iterator<Integer> iterator = pids.iterator(); iterator.hasNext(); ) {
            Integer pid = iterator.next();
            if (!livePids.contains(pid)) {
                iterator.remove();
                clients.remove(pid);
            }
        }
    }

    private boolean isSingleSubscriber(int pid, String experiment) {
        return subscribersFor(experiment).size() == 1 && subscribersFor(experiment).contains(pid);
    }

    @Override
    public void publish(String key, long value) {
        pruneDeadProcesses();
        Message update;
        Bundle data = new Bundle();
        data.putString(LOOKUP_KEYS[2], key);
        data.putLong(LOOKUP_KEYS[3], value);
        update = Message.obtain();
        update.what = 1;
        update.setData(data);
        for (Map.Entry<Integer, Messenger> client : clients.entrySet()) {
            // Skip this process and a process that is the only subscriber of the key
            if (client.getKey().equals(pid)) {
                continue;
            }
            if (isSingleSubscriber(client.getKey(), key)) {
                continue;
            }
            sendSafely(client.getValue(), update);
        }
        // Starts a new round for the key, so the next onUpdate sees only fresh reports. Example:
        // reports {42}, clients {own pid, 42, 77} send only to 77, then the set becomes empty.
        subscribersFor(key).clear();
    }
}
