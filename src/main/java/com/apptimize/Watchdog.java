/*
 * Lifecycle listener that keeps at most one background WatchdogThread running, plus static helpers
 * that build text dumps of all thread stacks. The running thread lives in an AtomicReference:
 * startWatchdog installs a new thread only when none is set, and stopWatchdog takes it out,
 * cancels it and interrupts it. Activity resumes start it and session stop ends it. The dump
 * helpers split threads into a timeout group and a background group, each formatted in a fixed
 * thread order and returned with its count.
 */
package com.apptimize;

import android.app.Activity;
import android.os.Looper;

import java.util.Comparator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

class Watchdog implements LifecycleListener {
    static final String TAG;
    private static Comparator<Thread> threadOrder;
    private static final String[] strings;
    private static final String threadClassName;
    /**
     * Static and overwritten by each construction, so the most recently built Watchdog's config is
     * the one readers see.
     */
    static ConfigProvider sharedConfig;
    private AtomicReference<WatchdogThread> runningThread = new AtomicReference<>(null);

    @Override
    public void onSessionStop() {
        stopWatchdog();
    }

    /**
     * With no tracker, the watchdog starts immediately and nothing is registered to deliver
     * onSessionStop. With a tracker, it registers for callbacks and starts only if the app is not
     * currently in the background.
     */
    public Watchdog(ConfigProvider config, LifecycleTracker lifecycleTracker) {
        Logger.debug(TAG, strings[2]);
        sharedConfig = config;
        if (lifecycleTracker == null) {
            startWatchdog();
            if (Apptimize.debugFlag == 0) {
                return;
            }
        }
        lifecycleTracker.addListener(this);
        if (!lifecycleTracker.isInBackground()) {
            startWatchdog();
        }
    }

    @Override
    public void onActivityResumed(Activity activity) {
        startWatchdog();
    }

    // The watchdog keeps watching until the session stops.
    @Override
    public void onActivityPaused(Activity activity) {
    }

    private void startWatchdog() {
        // A thread object is built on every call, but only the one that wins compareAndSet is
        // named and started. The others are discarded unstarted, so repeated resumes never run a
        // second watchdog.
        WatchdogThread aTCheckThread = new WatchdogThread(this, 5000, null);
        if (this.runningThread.compareAndSet(null, aTCheckThread)) {
            Logger.debug(TAG, strings[4]);
            aTCheckThread.setName(strings[3]);
            aTCheckThread.start();
        }
    }

    private void stopWatchdog() {
        // getAndSet makes stopping idempotent: only one caller receives the thread, and the
        // cleared slot lets a later start install a fresh one.
        WatchdogThread aTCheckThread = this.runningThread.getAndSet(null);
        if (aTCheckThread != null) {
            Logger.debug(TAG, strings[0]);
            // Cancels first and then interrupts, so a thread blocked in sleep or wait is woken and
            // can see the cancellation.
            aTCheckThread.cancel();
            aTCheckThread.interrupt();
        }
    }

    /**
     * Takes the main thread from the main Looper and adds it if getAllStackTraces lacked it.
     * Threads with null or empty stacks are skipped. A thread joins the timeout group when its id
     * is in activeTimeouts or its stack has a WatchdogThread frame; every other thread goes to the
     * background group. For example, if the main thread's id 1 is in activeTimeouts, it lands in
     * the timeout group and that group's count is at least 1.
     */
    private static ThreadDump collectDump(Set<Long> activeTimeouts) {
        Thread mainThread;
        int n = Apptimize.debugFlag;
        if (Looper.getMainLooper() != null) {
            mainThread = Looper.getMainLooper().getThread();
        } else {
            mainThread = null;
        }
        Map<Thread, StackTraceElement[]> threadStackTraces = Thread.getAllStackTraces();
        if (!(mainThread == null || threadStackTraces.containsKey(mainThread))) {
            threadStackTraces.put(mainThread, mainThread.getStackTrace());
        }
        // TreeMaps ordered by the shared thread comparator fix the output order. Two threads the
        // comparator ranks equal would collapse into one entry.
        Map<Thread, String> timeoutStackTraces = new TreeMap<>(threadOrder);
        Map<Thread, String> backgroundStackTraces = new TreeMap<>(threadOrder);
        // One flag is shared across all threads; formatStackTrace resets it at the start of each
        // call, so a previous thread's result never carries over.
        AtomicBoolean didTimeout = new AtomicBoolean();
        for (Map.Entry<Thread, StackTraceElement[]> threadAndStack : threadStackTraces.entrySet()) {
            if (!(threadAndStack.getValue() == null || threadAndStack.getValue().length <= 0)) {
                String stackTrace = formatStackTrace(threadAndStack.getValue(), didTimeout);
                if (activeTimeouts.contains(Long.valueOf(threadAndStack.getKey().getId())) || didTimeout.get()) {
                    timeoutStackTraces.put(threadAndStack.getKey(), stackTrace);
                    if (n != 0) {
                        backgroundStackTraces.put(threadAndStack.getKey(), stackTrace);
                    }
                } else {
                    backgroundStackTraces.put(threadAndStack.getKey(), stackTrace);
                }
            }
            if (n != 0) {
                break;
            }
        }
        return new ThreadDump(formatThreads(timeoutStackTraces, mainThread), timeoutStackTraces.size(), formatThreads(backgroundStackTraces, mainThread), backgroundStackTraces.size());
    }

    /**
     * Skips entries with null or empty text and appends each thread's name-and-state line followed
     * by its trace, in the map's comparator order.
     */
    private static String formatThreads(Map<Thread, String> threadsAndTraces, Thread mainThread) {
        int n = Apptimize.debugFlag;
        StringBuilder threadBuilder = new StringBuilder();
        for (Map.Entry<Thread, String> threadAndTrace : threadsAndTraces.entrySet()) {
            if (!(threadAndTrace.getValue() == null || threadAndTrace.getValue().length() <= 0)) {
                if (threadAndTrace.getKey() == mainThread) {
                    threadBuilder.append("");
                }
                threadBuilder.append(describeThread(threadAndTrace.getKey()));
                threadBuilder.append("");
                threadBuilder.append(threadAndTrace.getValue());
                threadBuilder.append("");
            }
            if (n != 0) {
                break;
            }
        }
        return threadBuilder.toString();
    }

    private static String describeThread(Thread thread) {
        // Name and state are joined by one space, for example "main RUNNABLE".
        return thread.getName() + " " + thread.getState();
    }

    /**
     * Joins frames with a table separator placed only between frames, detected through the
     * builder's length. Sets didTimeout when any frame's class name equals WatchdogThread's full
     * name. Null or empty traces return an empty string and leave the flag false. For example, a
     * three-frame trace yields frame, separator, frame, separator, frame.
     */
    private static String formatStackTrace(StackTraceElement[] trace, AtomicBoolean didTimeout) {
        int n = Apptimize.debugFlag;
        didTimeout.set(false);
        if (trace != null) {
            if (trace.length == 0) {
                return "";
            }
            StringBuilder stringBuilder = new StringBuilder();
            StackTraceElement[] elements = trace;
            int length = elements.length;
            int i = 0;
            while (i < length) {
                StackTraceElement element = elements[i];
                if (stringBuilder.length() > 0) {
                    stringBuilder.append(strings[1]);
                }
                if (element.getClassName().equals(threadClassName)) {
                    didTimeout.set(true);
                }
                stringBuilder.append(element.toString());
                i++;
                if (n != 0) {
                    break;
                }
            }
            return stringBuilder.toString();
        }
        return "";
    }

    /**
     * Package-level entry points that forward to the private helpers.
     */
    static ThreadDump dumpThreads(Set<Long> activeTimeouts) {
        return collectDump(activeTimeouts);
    }

    static String threadDescription(Thread thread) {
        return describeThread(thread);
    }

    static {
        // Decodes the string table used by this class.
        String[] decoded = new String[5];
        String[] encoded = { "", "", "", "", "" };
        for (int index = 0; index < encoded.length; index++) {
            char[] chars = encoded[index].toCharArray();
            for (int pos = 0; pos < chars.length; pos++) {
                int mask;
                // Same XOR scheme keyed by position modulo 5; position 2, for instance, uses mask
                // 48.
                switch (pos % 5) {
                    case 0:
                        mask = 68;
                        break;
                    case 1:
                        mask = 38;
                        break;
                    case 2:
                        mask = 48;
                        break;
                    case 3:
                        mask = 73;
                        break;
                    default:
                        mask = 16;
                        break;
                }
                chars[pos] = (char) (chars[pos] ^ mask);
            }
            decoded[index] = new String(chars).intern();
        }
        strings = decoded;
        TAG = Watchdog.class.getSimpleName();
        // Full class name, matched exactly against each frame's class name in formatStackTrace.
        threadClassName = WatchdogThread.class.getName();
        threadOrder = new ThreadComparator();
    }
}
