/*
 * Carries one handler change between processes as an Android Message. toMessage packs the fields
 * into a Bundle under entries of MessageRouter.LOOKUP_KEYS, and fromBundle reads them back. The
 * pid defaults to the process that creates the event.
 */
package com.apptimize;

import android.os.Bundle;
import android.os.Message;
import android.os.Process;

// One named change of a handler's owner, with the owner's checksum after it and the process it comes from,
// in the form the router reads (MessageRouter.onUpdate/onBroadcast).
class Event {
    final String handlerName;
    final String change;
    final long checksum;
    final Object[] args;
    final int pid;

    Event(String handlerName, String change, long checksum, Object[] args, int pid) {
        this.handlerName = handlerName;
        this.change = change;
        this.checksum = checksum;
        this.args = args;
        this.pid = pid;
    }

    Event(String handlerName, String change, long checksum, Object[] args) {
        // Stamps the current process's id.
        this(handlerName, change, checksum, args, Process.myPid());
    }

    static Event fromBundle(Bundle data) {
        // Reads the handler name from entry 9, the change from 8, the checksum from 10, the
        // arguments from 12 and the pid from 11. A missing key gives null, or 0 for the checksum
        // and pid, following Bundle's getters.
        return new Event(data.getString(MessageRouter.LOOKUP_KEYS[9]), data.getString(MessageRouter.LOOKUP_KEYS[8]),
                data.getLong(MessageRouter.LOOKUP_KEYS[10]), (Object[]) data.getSerializable(MessageRouter.LOOKUP_KEYS[12]),
                data.getInt(MessageRouter.LOOKUP_KEYS[11]));
    }

    Message toMessage(int what) {
        Bundle data = new Bundle();
        data.putString(MessageRouter.LOOKUP_KEYS[6], handlerName);
        data.putString(MessageRouter.LOOKUP_KEYS[7], change);
        // These entries, together with 10 to 12 below, are the ones fromBundle reads back.
        data.putString(MessageRouter.LOOKUP_KEYS[9], handlerName);
        data.putString(MessageRouter.LOOKUP_KEYS[8], change);
        data.putLong(MessageRouter.LOOKUP_KEYS[10], checksum);
        // The array is stored as Serializable, so its elements must be serializable for the Bundle
        // to carry them.
        data.putSerializable(MessageRouter.LOOKUP_KEYS[12], args);
        data.putInt(MessageRouter.LOOKUP_KEYS[11], pid);
        // Message.obtain reuses a pooled message; what tells the receiver which kind of message
        // this is.
        Message msg = Message.obtain(null, what);
        msg.setData(data);
        return msg;
    }
}
