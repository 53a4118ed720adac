/*
 * Tests AppTimizeManager's cross-process messaging: the MessageRouter of the service process and
 * the per-process dispatchers exchanging Messages through Messengers. Before each test a non-zero
 * pid is set and a default uncaught-exception handler queues the deaths of MessengerThread, so a
 * test can assert where the router's looper thread stopped. After each test the previous handler
 * is restored, the cached service-process flags are cleared and ApptimizeService.manager is
 * dropped. startAsServiceProcess forces those cached flags through reflection, runs the manager's
 * init again and polls until the manager reports STARTED. The router's replies land on the main
 * looper in received, so awaitReceived has to idle that looper while it waits.
 */
package com.apptimize;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;

import java.lang.reflect.Field;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowProcess;

// The service process's router and the processes' dispatchers, joined by AppTimizeManager.
@RunWith(RobolectricTestRunner.class)
public class KeepProcessesInStepTest {
    // Robolectric's process has pid 0, which the router takes for "no owner": this one gets a real-looking pid.
    private static final int PID = 4242;
    /**
     * The pid the test's messages claim, distinct from PID, so the router sees a second process
     * next to the one it runs in.
     */
    private static final int OTHER_PID = PID + 1;
    private final Application app = RuntimeEnvironment.getApplication();
    // What the router's looper thread dies of.
    private final BlockingQueue<Throwable> routerDeaths = new LinkedBlockingQueue<Throwable>();
    /**
     * Each reply is copied with Message.obtain, because the framework recycles the original
     * Message once handleMessage returns.
     */
    private final List<Message> received = new CopyOnWriteArrayList<Message>();
    // A client process's Messenger: what the router answers it, on the main thread.
    private final Messenger client = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message reply) {
            received.add(Message.obtain(reply));
        }
    });
    /**
     * Saved so the handler installed before each test can be put back afterwards.
     */
    private Thread.UncaughtExceptionHandler previous;

    // A state owner kept in step across processes, with checksum 7.
    static class Owner implements Lifecycle {
        public void start() { }
        public void stop() { }
        public void upload() { }
        public long checksum() { return 7; }
    }

    @Before
    public void catchRouterDeaths() {
        // Set first, so every pid read during setup already sees the non-zero value.
        ShadowProcess.setPid(PID);
        previous = Thread.getDefaultUncaughtExceptionHandler();
        Thread.setDefaultUncaughtExceptionHandler(new Thread.UncaughtExceptionHandler() {
            @Override
            public void uncaughtException(Thread thread, Throwable e) {
                // Only MessengerThread deaths are kept; uncaught exceptions on other threads are
                // dropped while a test runs.
                if (thread instanceof MessengerThread) {
                    routerDeaths.add(e);
                }
            }
        });
    }

    @After
    public void forgetServiceProcess() throws Exception {
        Thread.setDefaultUncaughtExceptionHandler(previous);
        // Both flags false, so the next test's manager checks again instead of reusing this test's
        // cached answer.
        cacheServiceProcess(false, false);
        ApptimizeService.manager = null;
    }

    @Test
    public void startStopsAtTheCurrentProcessName() {
        Apptimize.setup(app, "app-key");

        // Setup reports a START_FAILURE caused by a NullPointerException, yet the manager still
        // counts as initialized and reports STOPPED.
        assertTrue(logged("ErrorReporter", "START_FAILURE: java.lang.NullPointerException"));
        assertTrue(Apptimize.manager.isInitialized());
        assertEquals(AppEventDispatcher.STOPPED, Apptimize.manager.getStatus());
        assertNull(ApptimizeService.manager);
        // The top stack frame pins where the exception is thrown, so a failure thrown elsewhere
        // fails the test.
        try {
            Apptimize.manager.isServiceProcess();
            fail();
        } catch (NullPointerException e) {
            assertEquals("getCurrentProcessName", e.getStackTrace()[0].getMethodName());
        }
    }

    @Test
    public void clientRegistersWithTheRouterAndTheOwnershipPassesOn() throws Exception {
        AppTimizeManager manager = startAsServiceProcess();
        // The service's onBind hands out the manager's own Messenger binder; the Messenger built
        // from it sends straight to the router.
        IBinder binder = Robolectric.setupService(ApptimizeService.class).onBind(new Intent());
        assertSame(manager.getMessenger().getBinder(), binder);
        Messenger router = new Messenger(binder);

        // The registration is answered with what 4.
        router.send(register());
        awaitReceived(1);
        assertEquals(4, received.get(0).what);
        // A request for OTHER_PID is answered with arg1 0 before the manager stops and with arg1 1
        // after it.
        router.send(request());
        awaitReceived(2);
        assertEquals(0, received.get(1).arg1);
        manager.stop();
        // Waiting on the task blocks the test for up to 5 s; a TimeoutException fails the test.
        ThreadPools.BACKGROUND.submit(new NoOpTask()).get(5, TimeUnit.SECONDS); // the release is on its way first
        router.send(request());
        awaitReceived(3);
        assertEquals(1, received.get(2).arg1);

        // A change the process broadcasts: the router stops at the hidden service name before the client has it.
        new HandlerBuilder(new Owner()).setName("owner").build(manager).handle("apply", 7, "x");
        assertStoppedAt(routerDeaths.poll(5, TimeUnit.SECONDS), NullPointerException.class, "pruneDeadProcesses");
        assertEquals(3, received.size());
    }

    // A process that is not the service process sends to the router through the service it binds.
    @Test
    public void appProcessSendsThroughTheBoundService() throws Exception {
        Apptimize.setup(app, "app-key");
        // Marked checked and not the service process, so init binds the service; the shadow
        // answers that bind with the client's binder, and what the process sends to the service
        // lands in received.
        cacheServiceProcess(true, false);
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, ApptimizeService.class),
                client.getBinder());
        AppTimizeManager manager = Apptimize.manager;
        manager.init(app);
        manager.publishChecksum("owner", 7);
        // the process's registration and the value it publishes
        awaitReceived(2);
        // The registration and the publish can arrive in either order, so the published message is
        // whichever one is not the REGISTER.
        Message published = received.get(received.get(0).what == MessageHandler.REGISTER ? 1 : 0);
        assertEquals(MessageHandler.PUBLISH, published.what);
        assertEquals(7, published.getData().getLong(MessageHandler.VALUE));
    }

    @Test
    public void stopOfTheServiceDisablesTheLibrary() throws Exception {
        AppTimizeManager manager = startAsServiceProcess();
        Messenger router = manager.getMessenger();

        // Polls up to 5 s for the manager to turn disabled; it does not fail on timeout itself,
        // the asserts after it do.
        manager.pause();
        for (long end = System.currentTimeMillis() + 5000; manager.isEnabled() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertTrue(Apptimize.isDisabled());
        assertFalse(manager.isEnabled());
        // With the library disabled, a registration is answered by two messages, what 4 and then
        // what 5.
        router.send(register());
        awaitReceived(2);
        assertEquals(4, received.get(0).what);
        assertEquals(5, received.get(1).what);
    }

    @Test
    public void checksumChecksStopAtHiddenNames() throws Exception {
        AppTimizeManager manager = startAsServiceProcess();
        EventHandler handler = new HandlerBuilder(new Owner()).setName("owner").build(manager);

        // The router's check of an update: every field sits on one hidden key, so the arguments read as the pid.
        handler.record("apply", 7, new Object[]{"x"});
        manager.flush();
        assertStoppedAt(routerDeaths.poll(5, TimeUnit.SECONDS), ClassCastException.class, "onUpdate");

        // The process's check of an announced checksum: the name alone fits the one key, so the checksum reads 0.
        Bundle data = new Bundle();
        data.putString(MessageRouter.LOOKUP_KEYS[2], "owner");
        Message announced = Message.obtain(null, 1);
        announced.setData(data);
        // Built directly with an ErrorReporter over null, apart from the manager's own dispatcher.
        AppEventDispatcher dispatcher = new AppEventDispatcher(manager, app, new ErrorReporter(null));
        // handleMessage is called directly on the test thread, without going through the main
        // looper's queue.
        new ControlMessageHandler(dispatcher, Looper.getMainLooper()).handleMessage(announced);
        // Polls up to 5 s for the first logged throwable; the next frame below the top must belong
        // to ChecksumMismatchLogTask.
        for (long end = System.currentTimeMillis() + 5000; mismatchLog() == null && System.currentTimeMillis() < end; ) {
            Thread.sleep(10);
        }
        assertStoppedAt(mismatchLog(), NullPointerException.class, "getCurrentProcessName");
        assertEquals(ChecksumMismatchLogTask.class.getName(), mismatchLog().getStackTrace()[1].getClassName());
    }

    // Starts the library, then runs the manager's init again as the service process would: the hidden
    // service name keeps the lookup from telling, so the answer the manager caches is given.
    private AppTimizeManager startAsServiceProcess() throws Exception {
        Apptimize.setup(app, "app-key");
        cacheServiceProcess(true, true);
        AppTimizeManager manager = Apptimize.manager;
        manager.init(app);
        // Unlike the other polls, this one fails inside the loop once 5 s pass without STARTED.
        for (long end = System.currentTimeMillis() + 5000; manager.getStatus() != AppEventDispatcher.STARTED; ) {
            assertTrue(System.currentTimeMillis() < end);
            Thread.sleep(10);
        }
        return manager;
    }

    /**
     * Sets the static fields serviceChecked to checked and serviceProcess to value; (true, true)
     * makes the manager take itself for the service process without looking the process up.
     */
    private static void cacheServiceProcess(boolean checked, boolean value) throws Exception {
        for (String name : new String[]{"serviceChecked", "serviceProcess"}) {
            Field field = AppTimizeManager.class.getDeclaredField(name);
            field.setAccessible(true);
            field.setBoolean(null, name.equals("serviceChecked") ? checked : value);
        }
    }

    // A registration of another process.
    private Message register() {
        Bundle data = new Bundle();
        // The registering pid goes under LOOKUP_KEYS[5], and replyTo makes the router answer to
        // the client Messenger on the main looper.
        data.putInt(MessageRouter.LOOKUP_KEYS[5], OTHER_PID);
        Message msg = Message.obtain(null, MessageHandler.REGISTER);
        msg.setData(data);
        msg.replyTo = client;
        return msg;
    }

    private Message request() {
        // A REQUEST carries the pid in arg1 and 0 in arg2.
        Message msg = Message.obtain(null, MessageHandler.REQUEST, OTHER_PID, 0);
        msg.replyTo = client;
        return msg;
    }

    private void awaitReceived(int count) throws InterruptedException {
        // Each 10 ms pass idles the main looper so queued replies reach handleMessage; the final
        // exact-count assert also fails if extra replies arrived.
        for (long end = System.currentTimeMillis() + 5000; received.size() < count && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        }
        assertEquals(count, received.size());
    }

    private static void assertStoppedAt(Throwable e, Class<?> type, String method) {
        // The message shows the throwable, or "null" when the poll timed out.
        assertTrue(String.valueOf(e), type.isInstance(e));
        assertEquals(method, e.getStackTrace()[0].getMethodName());
    }

    private static Throwable mismatchLog() {
        // Returns the first item under the dispatcher's tag that carries a throwable, or null if
        // none has been logged yet.
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(AppEventDispatcher.logTag)) {
            if (item.throwable != null) {
                return item.throwable;
            }
        }
        return null;
    }

    private static boolean logged(String tag, String prefix) {
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(tag)) {
            // A prefix match, so "START_FAILURE: java.lang.NullPointerException" also matches a
            // message that goes on with more text.
            if (item.msg.startsWith(prefix)) {
                return true;
            }
        }
        return false;
    }
}
