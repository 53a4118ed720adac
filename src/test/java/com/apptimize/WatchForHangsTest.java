/*
 * Robolectric tests for the main-thread hang watchdog and for calling setup off the main thread. A
 * resumed activity starts one WatchdogThread and stopping the last activity ends it. Tests find
 * these threads by scanning every live thread, and read a report back from the ErrorReporter log
 * tag by its Watchdog.TAG prefix. The test thread is the main thread, so sleeping in it leaves the
 * watchdog unanswered, while idling the main looper answers it.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

// The watchdog the start registers with its lifecycle tracker, and the main-thread dispatcher.
// The watchdog's limit is the 5000 ms that Watchdog.startWatchdog gives its thread; nothing sets another.
@RunWith(RobolectricTestRunner.class)
public class WatchForHangsTest {
    /**
     * The waits below run past this by 3000 ms or 300 ms, so the watchdog has time to report, or
     * to show that it won't.
     */
    private static final long LIMIT = 5000;
    private final Application app = RuntimeEnvironment.getApplication();

    // Watchdogs of earlier tests that left an activity resumed would report into this one.
    @Before
    public void stopEarlierWatchdogs() throws InterruptedException {
        // cancel then interrupt wakes a sleeping or waiting thread; each join waits at most 1 s.
        for (Thread thread : watchdogThreads()) {
            ((WatchdogThread) thread).cancel();
            thread.interrupt();
            thread.join(1000);
        }
    }

    @Test
    public void mainThreadHangWhileResumedIsReportedWithItsStack() throws Exception {
        Apptimize.setup(app, "app-key");
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start().resume();

        // The main thread (this one) answers nothing until the report is out.
        String report = null;
        // Sleeping rather than idling keeps the looper unanswered; this polls every 20 ms for up
        // to 8000 ms.
        for (long end = System.currentTimeMillis() + LIMIT + 3000; report == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(20);
            report = watchdogReport();
        }
        assertNotNull(report);
        assertTrue(report, report.startsWith(Watchdog.TAG + ": " + Looper.getMainLooper().getThread().getName() + " "));
        assertTrue(report, report.contains(" did not answer in 5000 ms\n"));
        // If either header is missing, indexOf gives -1 and substring throws, failing the test.
        String timedOut = report.substring(report.indexOf(" timed out:\n"), report.indexOf(" other:\n"));
        assertTrue(timedOut.contains("WatchForHangsTest.mainThreadHangWhileResumedIsReportedWithItsStack"));
        assertTrue(timedOut.contains("WatchdogThread.run"));

        stopAndAwaitWatchdog(activity);
    }

    @Test
    public void mainThreadAnsweringInTimeGivesNoReport() throws Exception {
        Apptimize.setup(app, "app-key");
        assertTrue(watchdogThreads().isEmpty()); // not watching while in the background
        ActivityController<Activity> activity = Robolectric.buildActivity(Activity.class).create().start().resume();
        // Exactly one, which relies on the @Before sweep having cleared leftovers.
        assertEquals(1, watchdogThreads().size());

        // Idles every 10 ms for 5300 ms, past the limit, so an unanswered watchdog would have
        // reported by then.
        for (long end = System.currentTimeMillis() + LIMIT + 300; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertNull(watchdogReport());

        stopAndAwaitWatchdog(activity);
    }

    @Test
    public void startOffTheMainThreadWaitsForTheMainThreadToMakeTheLifecycleHost() throws Exception {
        // Cleared so the test can see setup block before the host exists.
        Apptimize.lifecycleHost = null;
        Thread starter = new Thread(new Runnable() {
            @Override
            public void run() {
                Apptimize.setup(app, "app-key");
            }
        });
        starter.start();
        // Polls every 5 ms for up to 5 s until the starter waits inside runAndWait; the assert
        // fails early if the starter dies.
        for (long end = System.currentTimeMillis() + 5000; !waitsInRunAndWait(starter); ) {
            assertTrue(starter.isAlive() && System.currentTimeMillis() < end);
            Thread.sleep(5);
        }
        assertNull(Apptimize.lifecycleHost);

        // Idling runs the main-thread work that setup handed over, which lets the starter finish.
        shadowOf(Looper.getMainLooper()).idle();
        starter.join(5000);
        assertFalse(starter.isAlive());
        assertNotNull(Apptimize.lifecycleHost);
    }

    // The last activity stops: the session stops, and its watchdog with it.
    private static void stopAndAwaitWatchdog(ActivityController<Activity> activity) throws InterruptedException {
        shadowOf(Looper.getMainLooper()).idle();
        // Listed before stopping, since watchdogThreads skips threads that are no longer alive.
        List<Thread> running = watchdogThreads();
        activity.pause().stop();
        for (Thread thread : running) {
            thread.join(1000);
        }
        assertTrue(watchdogThreads().isEmpty());
    }

    private static boolean waitsInRunAndWait(Thread thread) {
        for (StackTraceElement element : thread.getStackTrace()) {
            // Returns at the first runAndWait frame; the stack and the state are read at different
            // moments, and the caller polls to retry.
            if (element.getClassName().equals(ThreadDispatcher.class.getName()) && element.getMethodName().equals("runAndWait")) {
                return thread.getState() == Thread.State.WAITING;
            }
        }
        return false;
    }

    private static List<Thread> watchdogThreads() {
        List<Thread> threads = new ArrayList<Thread>();
        // Every thread in the VM is scanned; isAlive drops those that ended since the snapshot.
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (thread instanceof WatchdogThread && thread.isAlive()) {
                threads.add(thread);
            }
        }
        return threads;
    }

    private static String watchdogReport() {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("ErrorReporter")) {
            // The first matching message is returned; other ErrorReporter messages are skipped.
            if (item.msg.startsWith(Watchdog.TAG + ": ")) {
                return item.msg;
            }
        }
        return null;
    }
}
