/*
 * Instances are obtained through get, which checks for an Application context, runs
 * ManagerInitTask on ThreadDispatcher and waits for the result left in an AtomicReference. The
 * constructor always registers lifecycle callbacks, but builds the HookDispatcher only when
 * hooking is available; without it, dispatch drops every event. When the app already has window
 * focus, a resume task is posted for the foreground activity. That way an activity that resumed
 * before registration is still reported.
 */
package com.apptimize;

import android.app.Activity;
import android.app.Application;
import android.content.Context;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicReference;

/**
 * Registers for activity lifecycle callbacks and, where method hooking is supported, forwards
 * hook events to a {@link HookDispatcher}.
 */
public class LifecycleHost implements EventSink {

    private static final String TAG;

    /**
     * Null when hooking is unsupported; dispatch checks for this before forwarding.
     */
    private HookDispatcher host;

    /**
     * A copy-on-write list lets the listeners be iterated while others are added, without extra
     * locking.
     */
    List<ActivityListener> listeners = new CopyOnWriteArrayList<ActivityListener>();
    private static final String[] STRINGS;

    // Decodes the message table.
    static {
        // Fills two slots: the first pass writes slot 0, and the next writes slot 1 and then
        // publishes the table and the tag.
        String[] strings = new String[2];
        String[] target = strings;
        int index = 0;
        String encoded = "";
        int next = -1;
        decode:
        while (true) {
            int current = next;
            char[] chars = encoded.toCharArray();
            int length = chars.length;
            int pos = 0;
            int limit = length;
            char[] buffer = chars;
            int state;
            if (length == 1) {
                state = 0;
            } else {
                state = 1;
            }
            while (true) {
                if (state == 0) {
                    char[] work = buffer;
                    int at = pos;
                    while (true) {
                        char ch = work[at];
                        int key;
                        switch (pos % 5) {
                            case 0:
                                key = 13;
                                break;
                            case 1:
                                key = 24;
                                break;
                            case 2:
                                key = 44;
                                break;
                            case 3:
                                key = 115;
                                break;
                            default:
                                key = 106;
                                break;
                        }
                        work[at] = (char) (ch ^ key);
                        pos++;
                        if (limit != 0) {
                            break;
                        }
                        work = buffer;
                        at = limit;
                    }
                    state = 1;
                    continue;
                }
                if (limit <= pos) {
                    String decoded = new String(buffer).intern();
                    switch (current) {
                        case 0:
                            target[index] = decoded;
                            STRINGS = strings;
                            TAG = LifecycleHost.class.getSimpleName();
                            break decode;
                        default:
                            target[index] = decoded;
                            target = strings;
                            index = 1;
                            encoded = "";
                            next = 0;
                            continue decode;
                    }
                }
                state = 0;
            }
        }
    }

    LifecycleHost(Application app, ClassLoader loader) {
        LifecycleCallbacksWrapper callback = new LifecycleCallbacksWrapper(this, null);
        // Registered before the hook check, so activity callbacks work even when hooking is
        // unavailable.
        app.registerActivityLifecycleCallbacks(callback);

        if (!HookManager.canHook()) {
            // Logs and returns early, leaving host null.
            Logger.warn(TAG, String.format(STRINGS[1]));
            return;
        }

        host = new HookDispatcher(loader);

        // Replays a resume on the dispatcher thread for an activity that was already in front
        // before the callback was registered.
        if (DeviceInfoUtils.hasWindowFocus(app)) {
            Activity foreground = DeviceInfoUtils.findForegroundActivity(app);
            if (foreground != null) {
                ThreadDispatcher.post(new ActivityResumeTask(this, callback, foreground));
            }
        }
    }

    public static LifecycleHost get(Context context) {
        Context ctx = context.getApplicationContext();
        // Only an Application context can register lifecycle callbacks, so any other context
        // yields null.
        if (!(ctx instanceof Application)) {
            Logger.notice(TAG, STRINGS[0]);
            return null;
        }

        AtomicReference lifecycle = new AtomicReference();
        // Blocks until the task has run; the result is whatever the task stored, which may be
        // null.
        ThreadDispatcher.runAndWait(new ManagerInitTask(ctx, context, lifecycle));

        return (LifecycleHost) lifecycle.get();
    }

    @Override
    public synchronized void addListener(ActivityListener listener) {
        listeners.add(listener);
    }

    @Override
    public void dispatch(HookEvent msg) {
        if (host != null) {
            host.handle(msg);
        }
    }
}
