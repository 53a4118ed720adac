/*
 * Hands a binding process the binder of this process's AppTimizeManager Messenger. Before the
 * manager is set, or when it has no Messenger, the bind gets null.
 */
package com.apptimize;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.Messenger;

// The library's service: in the service process, where the router lives, it hands a binding process the
// router's Messenger.
public class ApptimizeService extends Service {
    // The manager of this process, set when it is initialized
    static volatile AppTimizeManager manager;

    @Override
    public IBinder onBind(Intent intent) {
        // The volatile field is read once, so the null check and the call see the same manager.
        AppTimizeManager current = manager;
        Messenger messenger = current == null ? null : current.getMessenger();
        return messenger == null ? null : messenger.getBinder();
    }
}
