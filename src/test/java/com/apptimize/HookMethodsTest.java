/*
 * Tests HookManager's static registry and its dispatch of hooked calls under Robolectric on SDK
 * 35. start() sets up the library with an event-reporting callback that records every reported
 * code into reports. The shared ReleaseHandler appends each object it is given to released, so
 * released shows which calls reached a ReleaseInterceptor and in what order. HookManager keeps its
 * state in statics that persist between tests in the same JVM, so tests reset the fields they
 * depend on or compare callCount against a baseline instead of an absolute value.
 */
package com.apptimize;

import static org.junit.Assert.*;

import android.view.View;

import java.io.InputStream;
import java.io.OutputStream;
import java.io.Reader;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

// The start reaches HookManager; its dispatch hands hooked calls to the interceptors registered for a
// method; initialize() and isDeviceBlocked() on this host (SDK 35).
@RunWith(RobolectricTestRunner.class)
public class HookMethodsTest {
    /**
     * Entries read "code data" for reports that carry data and just the code otherwise; the last
     * entry is the most recent report.
     */
    private final List<String> reports = new CopyOnWriteArrayList<String>();
    private final List<Object> released = new ArrayList<Object>();
    /**
     * Every object a ReleaseInterceptor hands over is appended, so released's order follows
     * dispatch order.
     */
    private final ReleaseHandler handler = released::add;

    private ConfigProvider start() {
        Apptimize.setup(RuntimeEnvironment.getApplication(), "0123456789abcdef", new ApptimizeOptions()
                .setEventReportingCallback(new EventTracking.EventReportingCallback() {
                    public void report(EventCode code, Map<Object, Object> data) { reports.add(code + " " + data); }
                    public void reportWithoutData(EventCode code) { reports.add(code.toString()); }
                }));
        return Apptimize.session.config;
    }

    @Test
    public void startReachesHookManager() throws Exception {
        // HookManager's statics outlive a test in this JVM: clear what the start is to set.
        ReflectionHelpers.setStaticField(HookManager.class, "enabled", false);
        ReflectionHelpers.setStaticField(HookManager.class, "statusText", null);
        start();
        // Enabled and initialized by the start (its status set); on SDK 35 loadJarHooks gives up before any
        // hook layer is made, so LifecycleHost hears canHook() false and makes no HookDispatcher.
        assertTrue(HookManager.needsInitialization());
        assertEquals("", HookManager.getStatus());
        assertFalse(HookManager.isDelegateReady());
        assertFalse(HookManager.canHook());
        assertFalse(reports.toString().contains("LOAD_BLOCKED"));
        Method close = Reader.class.getMethod("close");
        // The interceptor is registered, but dispatch through lifecycleHost reaches no interceptor
        // while no HookDispatcher exists, so released stays empty.
        HookManager.register(close, new ReleaseInterceptor(handler), 0, false);
        Apptimize.lifecycleHost.dispatch(new HookEvent(close, "reader", new Object[0], null));
        assertTrue(released.isEmpty());
    }

    @Test
    public void dispatchRoutesHookedCallsToInterceptors() throws Exception {
        Method setter = Properties.class.getMethod("setProperty", String.class, String.class);
        Map<Object, Object> properties = new HashMap<Object, Object>();
        // PropertiesInterceptor records setProperty calls into properties, keyed by the target
        // object.
        HookManager.register(setter, new PropertiesInterceptor(null, properties), 2, false);
        Method close = InputStream.class.getMethod("close");
        HookManager.register(close, new ReleaseInterceptor(handler), 0, false);
        Properties target = new Properties();
        // Baseline, because callCount carries over from earlier tests.
        int calls = HookManager.callCount.get();

        // onHookedCall takes the target, the method, the call's own result, then the arguments; it
        // returns the original result "old" while the interceptor stores color=red under the
        // target.
        assertEquals("old", HookManager.onHookedCall(target, setter, "old", "color", "red"));
        assertEquals("{color=red}", properties.get(target).toString());
        // ReleaseInterceptor passes the call's target to the handler and leaves the null result as
        // it was.
        assertSame(null, HookManager.onHookedCall("stream", close, null));
        assertEquals("[stream]", released.toString());
        // A method with no interceptor: the result goes back untouched.
        assertEquals("r", HookManager.onHookedCall(target, Properties.class.getMethod("clear"), "r"));
        // An interceptor that throws (arguments that are no Strings): the call keeps its own result.
        assertEquals("kept", HookManager.onHookedCall(target, setter, "kept", 1, 2));
        // While hooks are active, calls on views are not dispatched.
        HookManager.activateHooks();
        HookManager.onHookedCall(new View(RuntimeEnvironment.getApplication()), close, null);
        HookManager.deactivateHooks();
        assertEquals(1, released.size());
        // Five onHookedCall invocations since the baseline: two setter calls, close, clear and the
        // call on the View. Calls are counted even when no interceptor runs, as with clear and the
        // skipped View call.
        assertEquals(calls + 5, HookManager.callCount.get());

        // A result interceptor on a method takes the call: its result is returned, the listeners are skipped.
        Method flush = OutputStream.class.getMethod("flush");
        HookManager.register(flush, new ReleaseInterceptor(handler), 0, false);
        // The lambda replaces the result with the target plus " replaced"; the ReleaseInterceptor
        // registered on flush does not run, so released still holds one entry.
        HookManager.setResultInterceptor(flush, (method, on, result) -> on + " replaced");
        assertEquals("out replaced", HookManager.onHookedCall("out", flush, "r"));
        assertEquals(1, released.size());
    }

    @Test
    public void initializeAndDeviceBlockOnThisHost() throws Exception {
        // start() already ran initialize once; this call repeats it with the same config and an
        // explicit client argument.
        ConfigProvider config = start();
        // SDK 35 > 29: loadJarHooks returns false at once (HookManager:218), so initialize() fails before the
        // self-test, and an interceptor added through the active-only gate is not registered.
        assertFalse(HookManager.initialize(config.context, config, false, config.appKey, "client"));
        // A failed initialize leaves hooks inactive, which is what makes the active-only
        // registration below a no-op.
        assertFalse(HookManager.isActive());
        Method store = Properties.class.getMethod("store", OutputStream.class, String.class);
        Map<Object, Object> properties = new HashMap<Object, Object>();
        // addListenerChecked registers only while hooks are active, so the dispatch below finds no
        // interceptor and properties stays empty.
        HookManager.addListenerChecked(store, new PropertiesInterceptor(null, properties));
        HookManager.onHookedCall("p", store, null, "a", "b");
        assertTrue(properties.isEmpty());
        // The device is blocked on SDK > 29: reported to the app as LOAD_BLOCKED (its reason a hidden string).
        assertTrue(HookManager.isDeviceBlocked(config));
        // The block is reported through the app's callback; the payload entry is printed empty.
        assertEquals("LOAD_BLOCKED {payload=}", reports.get(reports.size() - 1));
    }
}
